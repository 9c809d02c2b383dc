package com.tapsdk.tapad.internal.ui.views.banner;

import android.content.Context;
import android.util.AttributeSet;

/** The bottom banner in portrait: title, description and button stacked. */
public class FloatBottomPortraitBannerView extends FloatBottomBannerView {

    public FloatBottomPortraitBannerView(Context context, AttributeSet attrs) {
        // VERTICAL is handed up as the orientation, so title, description and button stack in one
        // column.
        super(context, attrs, VERTICAL);
    }
}
