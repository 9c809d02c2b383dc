/*
 * Checks that an AdInfo written to a Parcel and read back through CREATOR keeps its scalar fields,
 * its install-start monitor URLs and headers, and its nested material and app info, and that an
 * absent appInfo stays null after the trip.
 */
package com.tapsdk.tapad.model.entities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.os.Parcel;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AdInfoTest {

    /**
     * Writes the object, rewinds the parcel to position 0 so reading starts at the first written
     * value, and builds a new instance through CREATOR; without the rewind the read would start
     * after the written data.
     */
    private static AdInfo roundTrip(AdInfo adInfo) {
        Parcel parcel = Parcel.obtain();
        adInfo.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        return AdInfo.CREATOR.createFromParcel(parcel);
    }

    @Test
    public void everyFieldSurvivesParcel() {
        AdInfo adInfo = new AdInfo();
        adInfo.trackId = "track";
        adInfo.spaceId = 9;
        adInfo.sampleRatioInstall = 30;
        adInfo.installStartMonitorUrls.add("https://monitor.example/a");
        adInfo.installStartMonitorHeaders.names.add("X-Monitor");
        adInfo.installStartMonitorHeaders.values.add("snake");
        adInfo.materialInfo = new AdInfo.MaterialInfo();
        adInfo.materialInfo.title = "title";
        adInfo.materialInfo.description = "description";
        adInfo.appInfo = new AdInfo.AppInfo();
        adInfo.appInfo.packageName = "com.example.game";
        adInfo.appInfo.downloadUrl = "https://cdn.example/game.apk";

        AdInfo copy = roundTrip(adInfo);

        assertEquals("track", copy.trackId);
        assertEquals(9, copy.spaceId);
        assertEquals(30, copy.sampleRatioInstall);
        assertEquals(List.of("https://monitor.example/a"), copy.installStartMonitorUrls);
        // Header names and values are filled in pairs at matching indices and are read back
        // through getInstallStartMonitorHeaderListWrapper.
        assertEquals(List.of("X-Monitor"), copy.getInstallStartMonitorHeaderListWrapper().names);
        assertEquals(List.of("snake"), copy.getInstallStartMonitorHeaderListWrapper().values);
        assertEquals("title", copy.materialInfo.title);
        assertEquals("description", copy.materialInfo.description);
        assertEquals("com.example.game", copy.appInfo.packageName);
        assertEquals("https://cdn.example/game.apk", copy.appInfo.downloadUrl);
        // A default AdInfo has no appInfo, and the round trip must keep it null rather than
        // produce an empty one.
        assertNull(roundTrip(new AdInfo()).appInfo);
    }
}
