/*
 * Reads device fields from android.os.Build; getOs always returns "android".
 */
package com.tapsdk.tapad.internal.tracker.experiment.util;

import android.os.Build;

public class DeviceInfo {

    public static String getDeviceVersion() {
        return Build.DEVICE;
    }

    public static String getModel() {
        return Build.MODEL;
    }

    public static String getCpu() {
        // The first supported ABI is the preferred one; an empty list gives an empty string.
        return Build.SUPPORTED_ABIS.length > 0 ? Build.SUPPORTED_ABIS[0] : "";
    }

    public static String getOs() {
        return "android";
    }

    public static String getSystemVersion() {
        return Build.VERSION.RELEASE;
    }
}
