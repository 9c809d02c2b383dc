/*
 * Shows an ad, read from the fragment arguments as an AdInfo, in a full-screen transparent dialog
 * with a bottom banner and a close button. When the view is created, loadArguments, bindView and
 * initView run in that order. bindView keeps only the banner view that matches the current
 * orientation and drops the other, and initView renders the kept one with the download presenter.
 * A download state listener, registered on the first presenter set, refreshes whichever banner
 * survived. A close through the button reports onClosed, and dismissals that reach onDismiss
 * report onDismissed.
 */
package com.tapsdk.tapad.internal.floating;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.tapsdk.tapad.R;
import com.tapsdk.tapad.internal.DownloadPresenter;
import com.tapsdk.tapad.internal.dialog.DialogHelper;
import com.tapsdk.tapad.internal.dialog.base.BaseDialogFragment;
import com.tapsdk.tapad.internal.ui.views.banner.FloatBottomLandscapeBannerView;
import com.tapsdk.tapad.internal.ui.views.banner.FloatBottomPortraitBannerView;
import com.tapsdk.tapad.internal.utils.ActivityUtils;
import com.tapsdk.tapad.model.entities.AdInfo;

public class FloatingDialogFragment extends BaseDialogFragment {

    public static final String FRAGMENT_TAG = "FloatingDialogFragment";

    /**
     * Key under which newInstance stores the parcelable ad and loadArguments reads it back.
     */
    private static final String EXTRA_AD_INFO_KEY = "extra_ad_info";

    /**
     * Must be set before onViewCreated runs, because initView dismisses the dialog when this is
     * still null.
     */
    private DownloadPresenter downloadPresenter;
    private AdInfo adInfo;

    private ImageView closeButton;
    private RelativeLayout bottomFrameLayout;
    /**
     * After bindView, at most one of the two banner fields stays non-null, and refreshBanner
     * relies on that to choose which one to update.
     */
    private FloatBottomPortraitBannerView portraitBannerView;
    private FloatBottomLandscapeBannerView landscapeBannerView;

    private DialogCallback dialogCallback;
    /**
     * Reused buffer that is filled with the display size only on the landscape path.
     */
    private DisplayMetrics displayMetrics = new DisplayMetrics();

    /**
     * onClosed fires only for closes that go through dismissWithCallback, while onDismissed fires
     * for each dismissal reaching onDismiss, so one close button tap can produce both.
     */
    public interface DialogCallback {
        void onDismissed();
        void onClosed();
    }

    public static FloatingDialogFragment newInstance(AdInfo adInfo) {
        Bundle bundle = new Bundle();
        FloatingDialogFragment floatingDialogFragment = new FloatingDialogFragment();
        bundle.putParcelable(EXTRA_AD_INFO_KEY, adInfo);
        floatingDialogFragment.setArguments(bundle);
        return floatingDialogFragment;
    }

    /**
     * Dismisses first and then reports onClosed; the dismissal itself also leads to onDismissed
     * through onDismiss.
     */
    private void dismissWithCallback() {
        dismiss();
        if (dialogCallback != null) {
            dialogCallback.onClosed();
        }
    }

    private void loadArguments() {
        Bundle bundle = getArguments();
        if (null != bundle) {
            this.adInfo = bundle.getParcelable(EXTRA_AD_INFO_KEY);
        }
    }

    /**
     * With no host activity, it dismisses and returns before any findViewById, so every view field
     * stays null.
     */
    private void bindView(View contentView) {
        Activity containerActivity = getActivity();
        if(containerActivity == null) {
            dismissWithCallback();
            return;
        }
        bottomFrameLayout = contentView.findViewById(R.id.bottomFrameLayout);
        portraitBannerView = contentView.findViewById(R.id.bottomBannerView);
        landscapeBannerView = contentView.findViewById(R.id.landscapeBottomBannerView);
        closeButton = contentView.findViewById(R.id.closeButton);

        // 横竖屏分别使用各自的view
        if (containerActivity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            // The unused landscape banner is hidden, detached from the content view without
            // requesting a layout, and nulled so only the portrait banner stays live.
            landscapeBannerView.setVisibility(View.GONE);
            ((ViewGroup) contentView).removeViewInLayout(landscapeBannerView);
            landscapeBannerView = null;
            portraitBannerView.setVisibility(View.VISIBLE);
            portraitBannerView.setGravity(Gravity.BOTTOM);
        } else {
            portraitBannerView.setVisibility(View.GONE);
            ((ViewGroup) contentView).removeViewInLayout(portraitBannerView);
            portraitBannerView = null;
            landscapeBannerView.setVisibility(View.VISIBLE);
            // On a 1920x1080 landscape display, heightPixels is 1080, and the bottom frame is
            // stretched to that full height by changing its existing layout params object.
            containerActivity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
            ViewGroup.LayoutParams params = bottomFrameLayout.getLayoutParams();
            params.height = displayMetrics.heightPixels;
        }
    }

    /**
     * Called from each download state callback; it does nothing while both banners are null, for
     * example before the view exists or after bindView returned early.
     */
    private void refreshBanner() {
        if(portraitBannerView != null) {
            portraitBannerView.updateInteractionLayout();
        } else if(landscapeBannerView != null) {
            landscapeBannerView.updateInteractionLayout();
        }
    }

    /**
     * Dismisses before rendering when the activity or the presenter is missing, so the close
     * button listener is then never set. The banner is picked by checking orientation again, which
     * matches the one bindView kept only if the orientation has not changed in between.
     */
    private void initView() {
        Activity containerActivity = getActivity();
        if(containerActivity == null) {
            dismissWithCallback();
            return;
        }
        if(downloadPresenter == null) {
            dismissWithCallback();
            return;
        }

        if (containerActivity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            portraitBannerView.render(containerActivity, adInfo, downloadPresenter);
        } else {
            landscapeBannerView.render(containerActivity, adInfo, downloadPresenter);
        }

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissWithCallback();
            }
        });
    }

    /**
     * The listener is added only when no presenter was set before, so a later call swaps the
     * presenter used for rendering without registering a listener on the new one.
     */
    public void setDownloadPresenter(DownloadPresenter presenter) {
        if (downloadPresenter == null) {
            presenter.addDownloadStateListener(new DownloadPresenter.DownloadStateListener() {
                @Override
                public void onDownloadStart() {
                    refreshBanner();
                }

                @Override
                public void onDownloadProgress(int percent) {
                    refreshBanner();
                }

                @Override
                public void onDownloadPause() {
                    refreshBanner();
                }

                @Override
                public void onDownloadComplete() {
                    refreshBanner();
                }

                @Override
                public void onDownloadFail() {
                    refreshBanner();
                }

                @Override
                public void onInstallComplete() {
                    refreshBanner();
                }
            });
        }
        // Assigned after the null check, because that check decides whether this is the first
        // presenter.
        downloadPresenter = presenter;
    }

    public void setDialogCallback(DialogCallback callback) {
        this.dialogCallback = callback;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Frameless style on the Material alert dialog theme, before the dialog is created.
        setStyle(STYLE_NO_FRAME, android.R.style.Theme_Material_Dialog_Alert);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Back press runs the dialog's default handling and then dismisses the fragment explicitly
        // as well.
        Dialog dialog = new Dialog(getActivity(), getTheme()) {
            @Override
            public void onBackPressed() {
                super.onBackPressed();
                FloatingDialogFragment.this.dismiss();
            }
        };
        // Window features have to be requested before content is added, so this is done when the
        // dialog is created.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.tapad_floating_dialog, container, false);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if (dialogCallback != null) {
            dialogCallback.onDismissed();
        }
    }

    /**
     * Returns early when the activity is unavailable, which leaves the window with its default
     * size and background. Otherwise the window fills the screen with a transparent background,
     * layout under the status area, the fullscreen flag, and DialogHelper's setup applied last.
     */
    @Override
    public void onStart() {
        super.onStart();

        Activity activity = getActivity();
        Dialog dialog = getDialog();
        if (ActivityUtils.isUnavailable(activity)) {
            return;
        }

        if (dialog != null && dialog.getWindow() != null) {
            WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
            params.width = ViewGroup.LayoutParams.MATCH_PARENT;
            params.height = ViewGroup.LayoutParams.MATCH_PARENT;
            // 透明背景
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

            if (getDialog() != null && getDialog().getWindow() != null) {
                Window window = getDialog().getWindow();
                View decorView = window.getDecorView();
                // layoutInDisplayCutoutMode exists only from API 28 (P), hence the version check.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    params.layoutInDisplayCutoutMode =
                            WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
                    window.setAttributes(params);
                }
                decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
            }

            // Applies the MATCH_PARENT size on every API level, because the setAttributes call
            // above only runs on P and later.
            dialog.getWindow().setAttributes(params);
            dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
            DialogHelper.setupWindow(dialog);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The order matters: bindView needs adInfo loaded first, and initView renders into the
        // banner field that bindView kept.
        loadArguments();
        bindView(view);
        initView();
    }

    @Override
    public boolean shouldShowRequestPermissionRationale(String permission) {
        return super.shouldShowRequestPermissionRationale(permission);
    }

}
