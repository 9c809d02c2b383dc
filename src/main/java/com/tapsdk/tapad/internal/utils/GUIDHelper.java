/*
 * Returns one random UUID string per install, kept under "uid" in a private preferences file and
 * created on the first call that finds none there. The method is synchronized on the single enum
 * instance, so two threads making the first call can't each create and store a different id.
 */
package com.tapsdk.tapad.internal.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.tapsdk.tapad.TapAdManager;

import java.util.UUID;

/**
 * One id per install, made on first use and kept in the app's preferences.
 */
public enum GUIDHelper {
    INSTANCE;

    private static final String PREFERENCES = "tapad_guid";
    private static final String KEY_UID = "uid";

    public synchronized String getUID() {
        SharedPreferences preferences = TapAdManager.get().appContext
                .getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        String uid = preferences.getString(KEY_UID, null);
        if (uid == null) {
            uid = UUID.randomUUID().toString();
            preferences.edit().putString(KEY_UID, uid).apply();
        }
        return uid;
    }
}
