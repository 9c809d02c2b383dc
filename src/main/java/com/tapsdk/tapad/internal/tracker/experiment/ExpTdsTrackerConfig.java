/*
 * The Builder collects the log destination, credentials and SDK version, and build creates the
 * config and at once fills the app and device fields from the given Context. The destination
 * fields are final; the filled fields are public and can be changed afterwards.
 */
package com.tapsdk.tapad.internal.tracker.experiment;

import android.app.ActivityManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.StatFs;
import android.telephony.TelephonyManager;

/**
 * Where and as whom experiment logs are sent, with the app and device fields that go with every
 * log.
 */
public class ExpTdsTrackerConfig {

    public final String topic;
    public final int sdkVersionCode;
    public final String sdkVersionName;
    public final String project;
    public final String logStore;
    /**
     * The key id and secret are kept as given, in fields any holder of the config can read.
     */
    public final String accessKeyId;
    public final String accessKeySecret;
    public final String endpoint;

    public String appPackageName;
    public String appVersion;
    public String ram;
    public String rom;
    public String networkType;
    public String mobileType;

    /**
     * Package-private, so outside code gets a config only through build, which always fills it.
     */
    ExpTdsTrackerConfig(Builder builder) {
        // The tracker id becomes the topic in its decimal form, so 7 gives "7".
        this.topic = String.valueOf(builder.trackerId);
        this.sdkVersionCode = builder.sdkVersionCode;
        this.sdkVersionName = builder.sdkVersionName;
        this.project = builder.project;
        this.logStore = builder.logStore;
        this.accessKeyId = builder.accessKeyId;
        this.accessKeySecret = builder.accessKeySecret;
        this.endpoint = builder.endpoint;
    }

    /**
     * Reads the app's package and version, the device's total memory and data storage, the active
     * network's type and the SIM operator; a lookup that fails leaves its field empty.
     */
    void fill(Context context) {
        appPackageName = context.getPackageName();
        try {
            // A missing package or any other failure of the lookup gives an empty version.
            appVersion = context.getPackageManager().getPackageInfo(appPackageName, 0).versionName;
        } catch (Exception e) {
            appVersion = "";
        }
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // With no activity manager, ram keeps its null value.
        if (activityManager != null) {
            activityManager.getMemoryInfo(memoryInfo);
            // totalMem is in bytes, written as decimal text.
            ram = String.valueOf(memoryInfo.totalMem);
        }
        // The data partition's total size in bytes, not its free space.
        rom = String.valueOf(new StatFs(Environment.getDataDirectory().getPath()).getTotalBytes());
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager == null ? null : connectivityManager.getActiveNetworkInfo();
        // "none" when there is no active network; otherwise the platform's type name, such as WIFI
        // or MOBILE.
        networkType = networkInfo == null ? "none" : networkInfo.getTypeName();
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // The SIM operator's name, which is empty when no SIM is ready; empty too when there is no
        // telephony service.
        mobileType = telephonyManager == null ? "" : telephonyManager.getSimOperatorName();
    }

    /**
     * Unset values stay at their defaults: 0 for the ids and version code, null for the strings.
     */
    public static class Builder {

        int trackerId;
        int sdkVersionCode;
        String sdkVersionName;
        String project;
        String logStore;
        String accessKeyId;
        String accessKeySecret;
        String endpoint;

        public Builder setTrackerId(int trackerId) {
            this.trackerId = trackerId;
            return this;
        }

        public Builder setAccessKeyId(String accessKeyId) {
            this.accessKeyId = accessKeyId;
            return this;
        }

        public Builder setAccessKeySecret(String accessKeySecret) {
            this.accessKeySecret = accessKeySecret;
            return this;
        }

        public Builder setEndpoint(String endpoint) {
            this.endpoint = endpoint;
            return this;
        }

        public Builder setProject(String project) {
            this.project = project;
            return this;
        }

        public Builder setLogStore(String logStore) {
            this.logStore = logStore;
            return this;
        }

        public Builder setSdkVersionName(String sdkVersionName) {
            this.sdkVersionName = sdkVersionName;
            return this;
        }

        public Builder setSdkVersionCode(int sdkVersionCode) {
            this.sdkVersionCode = sdkVersionCode;
            return this;
        }

        /**
         * fill runs on the calling thread, reading package, memory, storage and network data
         * before build returns.
         */
        public ExpTdsTrackerConfig build(Context context) {
            ExpTdsTrackerConfig config = new ExpTdsTrackerConfig(this);
            config.fill(context);
            return config;
        }
    }
}
