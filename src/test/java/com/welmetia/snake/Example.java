/*
 * Drives the host's share call and the ad SDK end to end on an emulated device and prints what
 * each step produced instead of asserting. run registers share apps and calls
 * FacebookShare.ShareUrl, then initialises TapAdManager and uploads a log record. It then posts a
 * protobuf bid request through an OkHttp client whose listener tracks the call's phases, and last
 * runs an install and a floating-banner download. Main-thread work posted by the SDK runs only
 * when a step idles the emulated main looper by hand.
 */
package com.welmetia.snake;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.tapsdk.tapad.TapAdConfig;
import com.tapsdk.tapad.R;
import com.tapsdk.tapad.TapAdManager;
import com.tapsdk.tapad.internal.DownloadPresenter;
import com.tapsdk.tapad.internal.floating.FloatingDialogFragment;
import com.tapsdk.tapad.internal.config.RemoteConfig;
import com.tapsdk.tapad.internal.network.tracking.NetworkSegmentEventListener;
import com.tapsdk.tapad.internal.upload.TrackUploader;
import com.tapsdk.tapad.internal.install.InstallLauncher;
import com.tapsdk.tapad.model.entities.AdInfo;
import com.tapsdk.tapad.model.entities.TapAdReq;
import com.tapsdk.tapad.stub.activity.Stub_Install_or_OpenApp_Translucent_Activity;
import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

import org.json.JSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPackageManager;

/**
 * The host's part, run by name (see README): -Durl is the link to share, -Dinstalled the
 * comma-separated packages of the share apps on the device; -DmediaId, -DmediaVersion and
 * -DmediaKey configure the ad SDK, and -Drecord (key=value,...) is the log record it uploads;
 * -DtrackId is the track id of the bid call that the call-phase listener tracks. Last it installs
 * an ad's APK and shows an ad's floating banner.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

    @Test
    public void run() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Set before sharing, as FacebookShareTest also does, because the host's share code looks
        // for the activity in this static field.
        UnityPlayer.currentActivity = activity;
        // An empty -Dinstalled splits into one empty name, which the check skips, so no share app
        // is installed and the share starts nothing; -Dinstalled=a,,b installs a and b.
        for (String packageName : System.getProperty("installed", "com.facebook.katana").split(",")) {
            if (!packageName.isEmpty()) {
                installSendApp(activity, packageName);
            }
        }

        FacebookShare.ShareUrl(System.getProperty("url", "https://snake.example/"));
        // The shadow records started activities instead of launching them; null means ShareUrl
        // started nothing.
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
            // Each pair is split at its first '=', so a value may itself contain '=': a=b=c gives
            // key a and value b=c. A pair without '=' makes indexOf return -1, and substring then
            // throws.
            record.put(pair.substring(0, pair.indexOf('=')), pair.substring(pair.indexOf('=') + 1));
        }
        // upload returns whether the service accepted the record, as TrackUploaderTest checks with
        // a wrong secret.
        System.out.println("upload " + record + ": " + TrackUploader.getInstance().upload(record));

        RemoteConfig.getInstance().update(new JSONObject().put("dns_complete_log", 1));
        MockWebServer bidServer = new MockWebServer();
        // One queued response answers the single bid call; its plain-text body is only printed.
        bidServer.enqueue(new MockResponse().setBody("no fill"));
        // OkHttp fixes a client's event listener when the client is built, so a dedicated client
        // is needed for NetworkSegmentEventListener to see this call's phases.
        OkHttpClient client = new OkHttpClient.Builder().eventListener(new NetworkSegmentEventListener()).build();
        byte[] adRequest = TapAdReq.AdRequest.newBuilder().setTrackId(System.getProperty("trackId", "example-track"))
                .setAdInfo(TapAdReq.RequestAdInfo.newBuilder().setAdType(1))
                .addItems(TapAdReq.RequestItem.newBuilder().setId(1)).build().toByteArray();
        // The URL is built on the mock server's base address, so the call stays on this machine.
        Request bid = new Request.Builder().url(bidServer.url("/bid/adn_sdk/api_v2/ads"))
                .post(RequestBody.create(MediaType.get("application/x-protobuf"), adRequest)).build();
        // try-with-resources closes the response after string() has read the whole body.
        try (Response response = client.newCall(bid).execute()) {
            System.out.println("bid " + bid.url() + ": " + response.code() + " " + response.body().string());
        }
        bidServer.shutdown();

        // install runs before banner: banner first advances the emulated clock so that its own
        // install isn't dropped as coming too soon after this one.
        install(activity);
        banner(activity);
        // the call's phases and the monitor report go out off this thread
        Thread.sleep(3000);
    }

    /** The floating banner of an ad whose APK a local server serves: one click downloads it. */
    private void banner(Activity activity) throws Exception {
        // the emulated clock moves only when told; installs within 500 ms of each other are dropped
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        MockWebServer apkServer = new MockWebServer();
        // 256 KiB sent 64 KiB per 100 ms takes about 400 ms, long enough for the loop in this
        // method to see several button labels while the download is running.
        apkServer.enqueue(new MockResponse().setBody(new Buffer().write(new byte[256 * 1024])).throttleBody(64 * 1024, 100, TimeUnit.MILLISECONDS));
        AdInfo adInfo = new AdInfo();
        adInfo.trackId = "example-banner";
        adInfo.materialInfo = new AdInfo.MaterialInfo();
        adInfo.materialInfo.title = "Snake Deluxe";
        adInfo.materialInfo.description = "Longer snakes, more apples";
        adInfo.appInfo = new AdInfo.AppInfo();
        adInfo.appInfo.downloadUrl = apkServer.url("/snake.apk").toString();
        // The presenter does the download and holds its state, and the dialog's button shows that
        // state; both are given the same AdInfo.
        DownloadPresenter presenter = new DownloadPresenter(activity, adInfo);
        FloatingDialogFragment dialog = FloatingDialogFragment.newInstance(adInfo);
        dialog.setDownloadPresenter(presenter);
        dialog.setDialogCallback(new FloatingDialogFragment.DialogCallback() {
            @Override
            public void onDismissed() {
                System.out.println("banner: onDismissed");
            }

            @Override
            public void onClosed() {
                System.out.println("banner: onClosed");
            }
        });
        dialog.show(activity.getFragmentManager(), FloatingDialogFragment.FRAGMENT_TAG);
        // Idling runs the pending fragment transaction that show posted, so the dialog's view
        // exists before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        ViewGroup banner = dialog.getView().findViewById(R.id.bottomBannerView);
        // Children are taken by position, index 0 the title text and index 2 the button, so this
        // depends on the banner layout's order.
        Button button = (Button) banner.getChildAt(2);
        System.out.println("banner: " + ((TextView) banner.getChildAt(0)).getText() + ", button " + button.getText());
        button.performClick();
        String label = "";
        // Waits at most 100 × 50 ms, about 5 s of real time, for the download to leave
        // DOWNLOADING, idling the looper each round so main-thread updates reach the button; only
        // changed labels are printed.
        for (int i = 0; i < 100 && presenter.getState() == DownloadPresenter.State.DOWNLOADING; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
            if (!label.equals(button.getText().toString())) {
                label = button.getText().toString();
                System.out.println("banner: button " + label);
            }
        }
        // The finished download is expected to have started an install, whose installer is
        // answered here with success.
        installer("banner", activity);
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("banner: button " + button.getText());
        // Closing the banner should reach the dialog callback once the looper is idled.
        dialog.getView().findViewById(R.id.closeButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        apkServer.shutdown();
    }

    /** An ad's APK installed as the ad library does it; the emulated system plays the installer. */
    private void install(Activity activity) throws Exception {
        MockWebServer monitorServer = new MockWebServer();
        monitorServer.enqueue(new MockResponse());
        AdInfo adInfo = new AdInfo();
        adInfo.trackId = "example-install";
        adInfo.spaceId = 7;
        // The report URL points at the local server, so the install-start request and its
        // X-Monitor header can be taken from it below.
        adInfo.installStartMonitorUrls.add(monitorServer.url("/install_start").toString());
        adInfo.installStartMonitorHeaders.names.add("X-Monitor");
        adInfo.installStartMonitorHeaders.values.add("snake");
        File apk = new File(activity.getExternalCacheDir(), "example.apk");
        // Only a few bytes are written, because installer() answers the install as the system
        // would instead of installing a real package.
        Files.write(apk.toPath(), new byte[]{'P', 'K', 3, 4});

        new InstallLauncher(activity, apk, adInfo).install(new InstallLauncher.InstallCallback() {
            @Override
            public void onResult(boolean success) {
                System.out.println("install result: " + success);
            }
        });
        installer("install", activity);
        // The report is sent off this thread, so takeRequest waits up to five seconds and gives
        // null if nothing came.
        RecordedRequest monitor = monitorServer.takeRequest(5, TimeUnit.SECONDS);
        System.out.println("monitor: " + monitor.getRequestLine() + " X-Monitor: " + monitor.getHeader("X-Monitor"));
        monitorServer.shutdown();
    }

    /** Runs the stub activity that an install started, and answers its installer as the system would. */
    private void installer(String job, Activity activity) {
        // The install starts the stub activity from the application context, so its intent is read
        // from the application's shadow, not the activity's.
        Intent stubIntent = shadowOf(activity.getApplication()).getNextStartedActivity();
        Activity stub = Robolectric.buildActivity(Stub_Install_or_OpenApp_Translucent_Activity.class, stubIntent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // The stub starts the installer for a result; feeding RESULT_OK back plays a successful
        // install.
        Intent installer = shadowOf(stub).getNextStartedActivityForResult().intent;
        System.out.println(job + ": installer " + installer.toUri(0));
        shadowOf(stub).receiveResult(installer, Activity.RESULT_OK, null);
        // Clearing the remaining started activities keeps them from being taken as the next job's
        // stub intent.
        shadowOf(activity.getApplication()).clearNextStartedActivities();
    }

    /** Puts an app whose activity takes text/plain SEND intents on the emulated device. */
    static void installSendApp(Activity activity, String packageName) {
        ShadowPackageManager packageManager = shadowOf(activity.getPackageManager());
        ComponentName component = new ComponentName(packageName, packageName + ".ShareActivity");
        // addActivityIfNotPresent leaves an existing entry alone, so a second call for the same
        // package adds no second activity.
        packageManager.addActivityIfNotPresent(component);
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        try {
            // addDataType declares a checked exception for malformed types; for this constant it
            // is only rethrown unchecked.
            filter.addDataType("text/plain");
        } catch (IntentFilter.MalformedMimeTypeException e) {
            throw new IllegalArgumentException(e);
        }
        packageManager.addIntentFilterForActivity(component, filter);
    }
}
