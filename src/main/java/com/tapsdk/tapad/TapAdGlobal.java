package com.tapsdk.tapad;

import android.content.Context;

/**
 * appContext stays null until TapAdManager.init runs, so code reached before init must not rely on
 * it.
 */
public class TapAdGlobal {

    /** The application context, set by TapAdManager.init. */
    public static Context appContext;
}
