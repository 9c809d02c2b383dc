package com.tapsdk.tapad;

/**
 * The media's identity, set by the host app that creates it; mMediaKey is the secret that signs
 * the SDK's log uploads.
 */
public class TapAdConfig {

    /**
     * The host app fills these in before it hands the config to TapAdManager.init.
     */
    public long mMediaId;
    public String mMediaVersion;
    public String mMediaKey;
}
