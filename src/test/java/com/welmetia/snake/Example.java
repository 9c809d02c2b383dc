package com.welmetia.snake;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;

import com.tapsdk.tapad.TapAdConfig;
import com.tapsdk.tapad.TapAdManager;
import com.tapsdk.tapad.internal.upload.TrackUploader;
import com.unity3d.player.UnityPlayer;

import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPackageManager;

/**
 * The host's part, run by name (see README): -Durl is the link to share, -Dinstalled the
 * comma-separated packages of the share apps on the device; -DmediaId, -DmediaVersion and
 * -DmediaKey configure the ad SDK, and -Drecord (key=value,...) is the log record it uploads.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

    @Test
    public void run() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer.currentActivity = activity;
        for (String packageName : System.getProperty("installed", "com.facebook.katana").split(",")) {
            if (!packageName.isEmpty()) {
                installSendApp(activity, packageName);
            }
        }

        FacebookShare.ShareUrl(System.getProperty("url", "https://snake.example/"));
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        System.out.println(chooser == null ? "share: no facebook app, nothing started"
                : "share: " + chooser.toUri(0) + "\n  wraps " + chooser.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).toUri(0));

        TapAdConfig config = new TapAdConfig();
        config.mMediaId = Long.parseLong(System.getProperty("mediaId", "1001"));
        config.mMediaVersion = System.getProperty("mediaVersion", "1");
        config.mMediaKey = System.getProperty("mediaKey", "media-key");
        TapAdManager.get().init(activity, config);
        HashMap<String, String> record = new HashMap<>();
        for (String pair : System.getProperty("record", "event=example").split(",")) {
            record.put(pair.substring(0, pair.indexOf('=')), pair.substring(pair.indexOf('=') + 1));
        }
        System.out.println("upload " + record + ": " + TrackUploader.getInstance().upload(record));
    }

    /** Puts an app whose activity takes text/plain SEND intents on the emulated device. */
    static void installSendApp(Activity activity, String packageName) {
        ShadowPackageManager packageManager = shadowOf(activity.getPackageManager());
        ComponentName component = new ComponentName(packageName, packageName + ".ShareActivity");
        packageManager.addActivityIfNotPresent(component);
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        try {
            filter.addDataType("text/plain");
        } catch (IntentFilter.MalformedMimeTypeException e) {
            throw new IllegalArgumentException(e);
        }
        packageManager.addIntentFilterForActivity(component, filter);
    }
}
