package com.tapsdk.tapad.environment;

public class SdkInfo {

    private static final SdkInfo instance = new SdkInfo();

    public static SdkInfo getInstance() {
        return instance;
    }

    /** The SDK's version name and code, under the names that TrackUploader gives them. */
    public String getInfo() {
        // This is a literal JSON string, so a change to either value must keep it valid JSON.
        return "{\"sdk_version_name\":\"3.16.3.43\",\"sdk_version\":31603043}";
    }
}
