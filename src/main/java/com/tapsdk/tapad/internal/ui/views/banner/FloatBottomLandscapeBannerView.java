package com.tapsdk.tapad.internal.ui.views.banner;

import android.content.Context;
import android.util.AttributeSet;

/** The bottom banner in landscape: title, description and button side by side. */
public class FloatBottomLandscapeBannerView extends FloatBottomBannerView {

    public FloatBottomLandscapeBannerView(Context context, AttributeSet attrs) {
        // HORIZONTAL gives each text weight 1 beside a wrap-content button.
        super(context, attrs, HORIZONTAL);
    }
}
