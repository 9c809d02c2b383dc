/*
 * Writes debug, warning and error messages to Android's log, all under the one tag "TapAd".
 */
package com.tapsdk.tapad.internal.utils;

import android.util.Log;

public class TapADLogger {

    private static final String TAG = "TapAd";

    public static void d(String message) {
        Log.d(TAG, message);
    }

    public static void w(String message) {
        Log.w(TAG, message);
    }

    public static void e(String message) {
        Log.e(TAG, message);
    }
}
