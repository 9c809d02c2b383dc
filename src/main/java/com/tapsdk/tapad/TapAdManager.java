/*
 * Holds the SDK's process-wide state: init stores the application context and config, publishes
 * the context through TapAdGlobal, then starts the crash reporter.
 */
package com.tapsdk.tapad;

import android.content.Context;

import com.tapsdk.tapad.internal.upload.crash.CrashReporter;

/**
 * The SDK's start: the host app calls init once with its context and config.
 */
public class TapAdManager {

    private static final TapAdManager instance = new TapAdManager();

    public TapAdConfig tapAdConfig;
    public Context appContext;

    private TapAdManager() {
    }

    public static TapAdManager get() {
        return instance;
    }

    public void init(Context context, TapAdConfig config) {
        appContext = context.getApplicationContext();
        TapAdGlobal.appContext = appContext;
        tapAdConfig = config;
        // The reporter gets the config before it is asked to upload cached logs.
        CrashReporter.getInstance().init(config);
        CrashReporter.getInstance().uploadCachedLogsAsync();
    }
}
