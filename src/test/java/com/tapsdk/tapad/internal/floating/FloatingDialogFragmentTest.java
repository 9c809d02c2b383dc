/*
 * Drives the floating ad dialog under Robolectric the way the ad library shows it: through
 * FloatingDialogFragment.newInstance, an optional DownloadPresenter and a DialogCallback that
 * records close events. A MockWebServer serves the APK at the ad's download URL, so the download
 * button runs against real HTTP responses. Its flow runs from percent labels through "Install" to
 * the stub install activity, along with its failure, retry and pause states. Layout checks read
 * the banner's children by position: title, description, then button.
 */
package com.tapsdk.tapad.internal.floating;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.tapsdk.tapad.LogServiceFixture;
import com.tapsdk.tapad.R;
import com.tapsdk.tapad.internal.DownloadPresenter;
import com.tapsdk.tapad.model.entities.AdInfo;
import com.tapsdk.tapad.stub.activity.Stub_Install_or_OpenApp_Translucent_Activity;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okio.Buffer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class FloatingDialogFragmentTest {

    /**
     * Started before each test and shut down after it, so its URL changes per test and adInfo is
     * rebuilt to match.
     */
    private final MockWebServer apkServer = new MockWebServer();
    /**
     * Names of DialogCallback calls in the order they arrive.
     */
    private final List<String> events = new ArrayList<>();
    private Activity activity;
    private AdInfo adInfo;

    @Before
    public void setUp() throws Exception {
        // Passing null sets no default crash handler before the SDK's init runs.
        LogServiceFixture.initSdk(null);
        apkServer.start();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        adInfo = new AdInfo();
        adInfo.trackId = "track-banner";
        adInfo.materialInfo = new AdInfo.MaterialInfo();
        adInfo.materialInfo.title = "Snake Deluxe";
        adInfo.materialInfo.description = "Longer snakes, more apples";
        adInfo.appInfo = new AdInfo.AppInfo();
        // Every download in these tests goes to /snake.apk on this test's mock server.
        adInfo.appInfo.downloadUrl = apkServer.url("/snake.apk").toString();
    }

    @After
    public void tearDown() throws Exception {
        apkServer.shutdown();
    }

    /** Shows the banner as the ad library does, and returns the dialog's root view. */
    private ViewGroup show(DownloadPresenter presenter) {
        FloatingDialogFragment fragment = FloatingDialogFragment.newInstance(adInfo);
        if (presenter != null) {
            fragment.setDownloadPresenter(presenter);
        }
        fragment.setDialogCallback(new FloatingDialogFragment.DialogCallback() {
            @Override
            public void onDismissed() {
                events.add("dismissed");
            }

            @Override
            public void onClosed() {
                events.add("closed");
            }
        });
        fragment.show(activity.getFragmentManager(), FloatingDialogFragment.FRAGMENT_TAG);
        // Runs the posted fragment transaction so the dialog's view exists before getView is read.
        shadowOf(Looper.getMainLooper()).idle();
        return (ViewGroup) fragment.getView();
    }

    private static String texts(ViewGroup banner) {
        // Assumes the banner's first two children are the title and description TextViews;
        // reordering them breaks every text check.
        return ((TextView) banner.getChildAt(0)).getText() + " / " + ((TextView) banner.getChildAt(1)).getText();
    }

    private static Button button(ViewGroup root) {
        ViewGroup banner = root.findViewById(R.id.bottomBannerView);
        return (Button) banner.getChildAt(2);
    }

    @Test
    public void portraitShowsOnlyPortraitBanner() {
        ViewGroup root = show(new DownloadPresenter(activity, adInfo));

        // Portrait must not inflate the landscape banner at all, not merely hide it.
        assertNull(root.findViewById(R.id.landscapeBottomBannerView));
        ViewGroup banner = root.findViewById(R.id.bottomBannerView);
        assertEquals(View.VISIBLE, banner.getVisibility());
        assertEquals("Snake Deluxe / Longer snakes, more apples", texts(banner));
        assertEquals("Download", button(root).getText().toString());
    }

    @Test
    @Config(qualifiers = "land")
    public void landscapeShowsOnlyLandscapeBannerOverFullHeight() {
        ViewGroup root = show(new DownloadPresenter(activity, adInfo));

        assertNull(root.findViewById(R.id.bottomBannerView));
        assertEquals("Snake Deluxe / Longer snakes, more apples", texts(root.findViewById(R.id.landscapeBottomBannerView)));
        // In landscape the bottom frame is sized to the full display height rather than wrapping
        // the banner.
        assertEquals(activity.getResources().getDisplayMetrics().heightPixels,
                root.findViewById(R.id.bottomFrameLayout).getLayoutParams().height);
    }

    @Test
    public void closeButtonAndMissingPresenterClose() {
        show(new DownloadPresenter(activity, adInfo)).findViewById(R.id.closeButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The close button must produce both callbacks; only their count and presence are checked,
        // not their order.
        assertEquals(2, events.size());
        assertTrue(events.containsAll(List.of("closed", "dismissed")));

        events.clear();
        // With no DownloadPresenter set, the dialog is expected to close itself once shown,
        // reporting "closed".
        show(null);
        assertTrue(events.contains("closed"));
    }

    @Test
    public void clickDownloadsWithProgressThenStartsInstall() throws Exception {
        // The server answers the download with 64 KiB of zero bytes.
        apkServer.enqueue(new MockResponse().setBody(new Buffer().write(new byte[64 * 1024])));
        DownloadPresenter presenter = new DownloadPresenter(activity, adInfo);
        final Button button = button(show(presenter));
        final List<String> labels = new ArrayList<>();
        // Records the text the button has when each state callback fires.
        presenter.addDownloadStateListener(new DownloadPresenter.DownloadStateListener() {
            private void label() {
                labels.add(button.getText().toString());
            }

            @Override
            public void onDownloadStart() {
                label();
            }

            @Override
            public void onDownloadProgress(int percent) {
                label();
            }

            @Override
            public void onDownloadPause() {
                label();
            }

            @Override
            public void onDownloadComplete() {
                label();
            }

            @Override
            public void onDownloadFail() {
                label();
            }

            @Override
            public void onInstallComplete() {
                label();
            }
        });

        button.performClick();

        // eventually polls up to 200 passes of 50 ms, about 10 seconds, idling the main looper
        // each time so posted label updates land.
        assertTrue(LogServiceFixture.eventually(() -> labels.contains("Install")));
        // The first recorded label is 0% and the one before the last is 100%, so progress reaches
        // 100% before the Install label.
        assertEquals("0%", labels.get(0));
        assertEquals("100%", labels.get(labels.size() - 2));
        Intent stub = shadowOf(activity.getApplication()).getNextStartedActivity();
        assertEquals(Stub_Install_or_OpenApp_Translucent_Activity.class.getName(), stub.getComponent().getClassName());
        // The stub gets an APK path named from the track id, here tapad_track-banner.apk.
        assertTrue(stub.getStringExtra("extra_file").endsWith("tapad_track-banner.apk"));
    }

    @Test
    public void failedDownloadOffersRetryAndClickWhileDownloadingPauses() throws Exception {
        // The first request fails with 404. The retry gets 64 KiB throttled to 1024 bytes per
        // second, about 64 seconds, so the download is still running when the pause click lands.
        apkServer.enqueue(new MockResponse().setResponseCode(404));
        apkServer.enqueue(new MockResponse().setBody(new Buffer().write(new byte[64 * 1024])).throttleBody(1024, 1, TimeUnit.SECONDS));
        DownloadPresenter presenter = new DownloadPresenter(activity, adInfo);
        final Button button = button(show(presenter));

        button.performClick();
        // Waits on the presenter state rather than the label, then checks the button was
        // relabelled Retry.
        assertTrue(LogServiceFixture.eventually(() -> presenter.getState() == DownloadPresenter.State.FAILED));
        assertEquals("Retry", button.getText().toString());

        // The retry click switches the state to DOWNLOADING before performClick returns, so no
        // polling is needed.
        button.performClick();
        assertEquals(DownloadPresenter.State.DOWNLOADING, presenter.getState());
        // A click while downloading pauses the download, and the label then offers Continue.
        button.performClick();
        assertEquals("Continue", button.getText().toString());
        // eventually returning false means the state stayed PAUSED through the whole wait of about
        // 10 seconds, so the paused download neither resumed nor finished on its own.
        assertFalse(LogServiceFixture.eventually(() -> presenter.getState() != DownloadPresenter.State.PAUSED));
    }
}
