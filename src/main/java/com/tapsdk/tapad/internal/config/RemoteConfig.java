package com.tapsdk.tapad.internal.config;

import org.json.JSONObject;

/**
 * The config that the ad server sends; a key it lacks, or holds with another type, gives the
 * caller's default.
 */
public class RemoteConfig {

    private static final RemoteConfig instance = new RemoteConfig();

    /**
     * The map is volatile so that an update from another thread is seen by readers. update
     * replaces the whole object and never changes it in place.
     */
    private volatile JSONObject values = new JSONObject();

    public static RemoteConfig getInstance() {
        return instance;
    }

    public void update(JSONObject config) {
        values = config;
    }

    public <T> T get(String key, Class<T> type, T defaultValue) {
        Object value = values.opt(key);
        // Parsed JSON numbers come as Integer, Long or Double, so asking for Long.class on a small
        // number gives the default.
        return type.isInstance(value) ? type.cast(value) : defaultValue;
    }
}
