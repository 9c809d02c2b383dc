/*
 * Tells whether an activity can't be used: it is null, finishing or already destroyed.
 */
package com.tapsdk.tapad.internal.utils;

import android.app.Activity;

public class ActivityUtils {

    public static boolean isUnavailable(Activity activity) {
        return activity == null || activity.isFinishing() || activity.isDestroyed();
    }
}
