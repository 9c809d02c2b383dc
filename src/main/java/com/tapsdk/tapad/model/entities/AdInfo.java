/*
 * Carries one ad's tracking id, space id, install-start monitor URLs and headers, its text and its
 * app download data, and flattens them into a Parcel. writeToParcel and the Parcel constructor
 * must handle the fields in exactly the same order. Each nested object that may be null is
 * preceded by a presence byte.
 */
package com.tapsdk.tapad.model.entities;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/**
 * One ad as the SDK shows and installs it; it travels in fragment arguments and intent extras.
 */
public class AdInfo implements Parcelable {

    public String trackId;
    public long spaceId;
    public int sampleRatioInstall;
    /**
     * The lists start empty rather than null because the Parcel constructor reads into them in
     * place with readStringList.
     */
    public List<String> installStartMonitorUrls = new ArrayList<>();
    public HeaderListWrapper installStartMonitorHeaders = new HeaderListWrapper();
    public MaterialInfo materialInfo;
    public AppInfo appInfo;

    public static class MaterialInfo {
        public String title;
        public String description;
    }

    public static class AppInfo {
        public String packageName;
        /** Where the app's APK is downloaded from. */
        public String downloadUrl;
    }

    /** Headers sent with monitor requests: names[i] goes with values[i]. */
    public static class HeaderListWrapper {
        /**
         * Both lists are final and created here, so the Parcel constructor can fill them without
         * replacing them.
         */
        public final List<String> names = new ArrayList<>();
        public final List<String> values = new ArrayList<>();
    }

    public AdInfo() {
    }

    protected AdInfo(Parcel in) {
        trackId = in.readString();
        spaceId = in.readLong();
        sampleRatioInstall = in.readInt();
        in.readStringList(installStartMonitorUrls);
        in.readStringList(installStartMonitorHeaders.names);
        in.readStringList(installStartMonitorHeaders.values);
        // A nonzero byte means writeToParcel found a MaterialInfo and wrote its two strings next.
        // On 0 the field stays null, and the next byte read is the AppInfo flag.
        if (in.readByte() != 0) {
            materialInfo = new MaterialInfo();
            materialInfo.title = in.readString();
            materialInfo.description = in.readString();
        }
        if (in.readByte() != 0) {
            appInfo = new AppInfo();
            appInfo.packageName = in.readString();
            appInfo.downloadUrl = in.readString();
        }
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(trackId);
        dest.writeLong(spaceId);
        dest.writeInt(sampleRatioInstall);
        dest.writeStringList(installStartMonitorUrls);
        dest.writeStringList(installStartMonitorHeaders.names);
        dest.writeStringList(installStartMonitorHeaders.values);
        dest.writeByte((byte) (materialInfo != null ? 1 : 0));
        if (materialInfo != null) {
            dest.writeString(materialInfo.title);
            dest.writeString(materialInfo.description);
        }
        dest.writeByte((byte) (appInfo != null ? 1 : 0));
        if (appInfo != null) {
            dest.writeString(appInfo.packageName);
            dest.writeString(appInfo.downloadUrl);
        }
    }

    /**
     * Returns the ad's own wrapper, not a copy, so names and values added through it appear in the
     * ad and in its parcel.
     */
    public HeaderListWrapper getInstallStartMonitorHeaderListWrapper() {
        return installStartMonitorHeaders;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Android looks up this public static CREATOR field to rebuild AdInfo objects and arrays from
     * a Parcel.
     */
    public static final Creator<AdInfo> CREATOR = new Creator<AdInfo>() {
        @Override
        public AdInfo createFromParcel(Parcel in) {
            return new AdInfo(in);
        }

        @Override
        public AdInfo[] newArray(int size) {
            return new AdInfo[size];
        }
    };
}
