package com.tapsdk.tapad.internal.dialog;

import android.app.Dialog;
import android.view.View;

public class DialogHelper {

    /** Hides the system bars for the dialog's window; a swipe shows them for a while. */
    public static void setupWindow(Dialog dialog) {
        // The LAYOUT flags size the content as if the bars were gone, so the content doesn't move
        // when the bars show.
        dialog.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);
    }
}
