/*
 * Checks InstallLauncher under Robolectric with a small APK file written to the external cache.
 * With an AdInfo, the install goes through the stub activity, whose fragment starts the system
 * installer with a content URI. It also sends the ad's install-start monitor request and reports
 * the installer's result to the callback. Without an AdInfo, a headless InstallFragment in the
 * caller's activity starts the installer. Missing files start nothing, and files the provider
 * doesn't serve are reported to the fixture's log service.
 */
package com.tapsdk.tapad.internal.install;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.tapsdk.tapad.LogServiceFixture;
import com.tapsdk.tapad.model.entities.AdInfo;
import com.tapsdk.tapad.stub.activity.Stub_Install_or_OpenApp_Translucent_Activity;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import logservice.LogService;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class InstallLauncherTest {

    private static final String APK_TYPE = "application/vnd.android.package-archive";

    private final MockWebServer monitorServer = new MockWebServer();
    /**
     * Every value passed to the callback, in order.
     */
    private final List<Boolean> results = new ArrayList<>();
    private final InstallLauncher.InstallCallback callback = new InstallLauncher.InstallCallback() {
        @Override
        public void onResult(boolean success) {
            results.add(success);
        }
    };
    private Application application;
    private Activity activity;
    private File apk;

    @Before
    public void setUp() throws Exception {
        LogServiceFixture.initSdk(null);
        monitorServer.start();
        application = RuntimeEnvironment.getApplication();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Written inside the external cache, which the install file provider serves; the temp file
        // in the last test lies outside it.
        apk = new File(application.getExternalCacheDir(), "game.apk");
        Files.write(apk.toPath(), new byte[]{'P', 'K', 3, 4});
    }

    @After
    public void tearDown() throws Exception {
        monitorServer.shutdown();
    }

    private static void idleFor(int seconds) {
        // Advances Robolectric's clock, running main-looper work due in that span; it is used to
        // get past the install debounce.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    @Test
    public void adInstallRunsThroughStubActivityAndReportsResult() throws Exception {
        AdInfo adInfo = new AdInfo();
        adInfo.trackId = "track-install";
        adInfo.spaceId = 9;
        adInfo.installStartMonitorUrls.add(monitorServer.url("/install_start?space=9").toString());
        adInfo.installStartMonitorHeaders.names.add("X-Monitor");
        adInfo.installStartMonitorHeaders.values.add("snake");

        new InstallLauncher(activity, apk, adInfo).install(callback);
        // The second call comes at the same Robolectric time, inside the 500 ms debounce, so only
        // one stub intent is started.
        new InstallLauncher(activity, apk, adInfo).install(callback);

        Intent stubIntent = shadowOf(application).getNextStartedActivity();
        assertEquals(Stub_Install_or_OpenApp_Translucent_Activity.class.getName(), stubIntent.getComponent().getClassName());
        assertNull("a second install within 500 ms is dropped", shadowOf(application).getNextStartedActivity());

        // Building the stub with the captured intent runs its onCreate, which takes the callback
        // out of the static map and starts the install fragment.
        Activity stub = Robolectric.buildActivity(Stub_Install_or_OpenApp_Translucent_Activity.class, stubIntent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        Intent installer = shadowOf(stub).getNextStartedActivityForResult().intent;
        // The installer gets a content URI from the SDK's file provider, not a file URI.
        assertEquals("content", installer.getData().getScheme());
        assertEquals(APK_TYPE, installer.getType());
        // The provider itself reports the APK MIME type and streams back exactly the bytes written
        // in setUp.
        assertEquals(APK_TYPE, application.getContentResolver().getType(installer.getData()));
        try (InputStream in = application.getContentResolver().openInputStream(installer.getData())) {
            assertArrayEquals(Files.readAllBytes(apk.toPath()), in.readAllBytes());
        }

        // Waits up to 5 seconds for the monitor request, which must carry the ad's URL path and
        // its header pair.
        RecordedRequest monitor = monitorServer.takeRequest(5, TimeUnit.SECONDS);
        assertEquals("/install_start?space=9", monitor.getPath());
        assertEquals("snake", monitor.getHeader("X-Monitor"));

        // Returning RESULT_OK to the stub delivers true to the callback once and finishes the
        // stub.
        shadowOf(stub).receiveResult(installer, Activity.RESULT_OK, null);
        assertEquals(List.of(true), results);
        assertTrue(stub.isFinishing());
    }

    @Test
    public void installWithoutAdStartsInstallerFromHeadlessFragment() {
        // With a null AdInfo no stub is used; the fragment is added to the caller's own activity.
        new InstallLauncher(activity, apk, null).install(callback);
        shadowOf(Looper.getMainLooper()).idle();

        assertNotNull(activity.getFragmentManager().findFragmentByTag(InstallFragment.FRAGMENT_TAG));
        Intent installer = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(APK_TYPE, installer.getType());
        assertTrue(installer.getData().getPath().endsWith("game.apk"));
    }

    @Test
    public void missingFileStartsNothingAndUnservedFileIsTracked() throws Exception {
        LogService logService = LogServiceFixture.logService(LogServiceFixture.SECRET);

        // A file that doesn't exist starts no installer.
        new InstallLauncher(activity, new File(apk.getParentFile(), "missing.apk"), null).install(callback);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(activity).getNextStartedActivityForResult());

        // Moves the clock 2 seconds past the first launch so the debounce doesn't drop the next
        // install.
        idleFor(2);
        // A temp file outside the served folders makes the URI lookup fail, so no installer starts
        // and an error record is uploaded.
        File outside = File.createTempFile("outside", ".apk");
        new InstallLauncher(activity, outside, null).install(callback);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        Map<String, String> record = logService.records.poll(10, TimeUnit.SECONDS);
        assertNotNull(record);
        // The record carries code 1, Long.MAX_VALUE as space id when there is no ad, and the file
        // name in its message.
        assertEquals("1", record.get("code"));
        assertEquals(String.valueOf(Long.MAX_VALUE), record.get("space_id"));
        assertTrue(record.get("message").contains(outside.getName()));
        outside.delete();
    }
}
