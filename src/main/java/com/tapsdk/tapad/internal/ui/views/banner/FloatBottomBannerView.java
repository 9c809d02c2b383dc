/*
 * Builds its children in code: two text views and a button in the orientation the subclass passes.
 * render binds an ad and its download presenter and forwards each click to onInteraction;
 * updateInteractionLayout then relabels the button from the presenter's state and progress, so it
 * needs render to have run first.
 */
package com.tapsdk.tapad.internal.ui.views.banner;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tapsdk.tapad.R;
import com.tapsdk.tapad.internal.DownloadPresenter;
import com.tapsdk.tapad.model.entities.AdInfo;

/**
 * The floating bottom banner: the ad's title and description, and the button that drives its
 * download. The portrait and landscape banners differ only in their orientation.
 */
public class FloatBottomBannerView extends LinearLayout {

    private final TextView titleView;
    private final TextView descriptionView;
    private final Button interactionButton;
    private DownloadPresenter downloadPresenter;

    FloatBottomBannerView(Context context, AttributeSet attrs, int orientation) {
        super(context, attrs);
        setOrientation(orientation);
        setBackgroundColor(context.getColor(R.color.tapad_banner_background));
        // 16 dp in pixels: at a density of 2.0 each side gets 32 px; the cast drops any fraction,
        // so 16 × 1.33 = 21.28 gives 21.
        int padding = (int) (16 * context.getResources().getDisplayMetrics().density);
        setPadding(padding, padding, padding, padding);
        // side by side, the texts share the width the button leaves
        int width = orientation == HORIZONTAL ? 0 : LayoutParams.MATCH_PARENT;
        float weight = orientation == HORIZONTAL ? 1 : 0;
        titleView = new TextView(context);
        descriptionView = new TextView(context);
        for (TextView text : new TextView[]{titleView, descriptionView}) {
            text.setTextColor(context.getColor(R.color.tapad_banner_text));
            addView(text, new LayoutParams(width, LayoutParams.WRAP_CONTENT, weight));
        }
        interactionButton = new Button(context);
        // Added last, so it sits after the texts: to their right or below them.
        addView(interactionButton, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }

    public void render(Activity activity, AdInfo adInfo, final DownloadPresenter downloadPresenter) {
        // Kept so updateInteractionLayout can read the state later; a second render replaces the
        // presenter and the click handler.
        this.downloadPresenter = downloadPresenter;
        titleView.setText(adInfo.materialInfo.title);
        descriptionView.setText(adInfo.materialInfo.description);
        interactionButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                downloadPresenter.onInteraction();
            }
        });
        updateInteractionLayout();
    }

    /** Labels the button after the download's state. */
    public void updateInteractionLayout() {
        switch (downloadPresenter.getState()) {
            case DOWNLOADING:
                // The progress number is formatted into the tapad_progress string, e.g. 42 for 42
                // percent.
                interactionButton.setText(getContext().getString(R.string.tapad_progress, downloadPresenter.getProgress()));
                break;
            case PAUSED:
                interactionButton.setText(R.string.tapad_continue);
                break;
            case FAILED:
                interactionButton.setText(R.string.tapad_retry);
                break;
            case COMPLETE:
                interactionButton.setText(R.string.tapad_install);
                break;
            case INSTALLED:
                interactionButton.setText(R.string.tapad_installed);
                break;
            // IDLE falls here, so a banner not yet clicked shows the download label.
            default:
                interactionButton.setText(R.string.tapad_download);
        }
    }
}
