/*
 * Starts installing an ad's APK by one of two routes and records a launch that fails. install()
 * ignores calls that come within 500 ms of the last accepted one, and this throttle is shared by
 * all instances. It starts a translucent stub activity from the application context when the
 * activity is gone or destroyed, or when ad info is present. Otherwise it attaches an
 * InstallFragment to the live activity and lets that fragment launch the installer. If the chosen
 * route throws, the failure is recorded as an experiment event with code 0 and the callback
 * receives false.
 */
package com.tapsdk.tapad.internal.install;

import android.app.Activity;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.SystemClock;

import com.tapsdk.tapad.TapAdGlobal;
import com.tapsdk.tapad.internal.tracker.experiment.ExperimentTracker;
import com.tapsdk.tapad.internal.tracker.experiment.event.ExperimentEventBuilder;
import com.tapsdk.tapad.internal.utils.TapADLogger;
import com.tapsdk.tapad.model.entities.AdInfo;
import com.tapsdk.tapad.stub.activity.Stub_Install_or_OpenApp_Translucent_Activity;

import java.io.File;
import java.lang.ref.WeakReference;

import org.json.JSONObject;

public class InstallLauncher {

    /**
     * Held weakly so the launcher does not keep the activity alive; install checks whether it has
     * been cleared or destroyed.
     */
    private final WeakReference<Activity> activityRef;
    private final File apkFile;
    private final AdInfo adInfo;
    /**
     * Static, so the 500 ms throttle applies across every launcher instance.
     */
    private static volatile long lastInstallTime = -1;

    public interface InstallCallback {
        void onResult(boolean success);
    }

    public InstallLauncher(Activity activity, File file, AdInfo adInfo) {
        this.activityRef = new WeakReference<>(activity);
        this.apkFile = file;
        this.adInfo = adInfo;
    }

    /**
     * Reuses a fragment already added under the tag, or else adds one. From N on, commitNow
     * attaches the new fragment before startInstall runs, while older versions commit
     * asynchronously.
     */
    private void launchInstallFragment(Activity activity, InstallCallback nestedCallback) {

        FragmentManager manager = activity.getFragmentManager();

        InstallFragment installFragment =
                (InstallFragment) manager.findFragmentByTag(InstallFragment.FRAGMENT_TAG);
        if (null == installFragment) {
            installFragment = new InstallFragment();
            FragmentTransaction fragmentTransaction = manager.beginTransaction()
                    .add(installFragment, InstallFragment.FRAGMENT_TAG);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                fragmentTransaction.commitNowAllowingStateLoss();
            } else {
                fragmentTransaction.commitAllowingStateLoss();
            }
        }
        installFragment.startInstall(nestedCallback, apkFile, adInfo);
    }

    /**
     * The message is JSON holding the exception message and ref ("activity" or "fragment"). When
     * throwable is null, the message is null.
     */
    private void reportFailure(Throwable throwable, String ref) {
        long spaceId = Long.MAX_VALUE;
        String trackId = null;
        int sampleRatio = Integer.MAX_VALUE;
        if (this.adInfo != null) {
            trackId = this.adInfo.trackId;
            spaceId = this.adInfo.spaceId;
            sampleRatio = this.adInfo.sampleRatioInstall;
            if (sampleRatio < 0 || sampleRatio > 100) {
                sampleRatio = Integer.MAX_VALUE;
            }
        }
        String reason = null;
        if (throwable != null) {
            try {
                JSONObject object = new JSONObject();
                object.put("exception", throwable.getMessage());
                object.put("ref", ref);
                reason = object.toString();
            } catch (Throwable ignore) {
            }
        }

        ExperimentEventBuilder experimentEventBuilder = new ExperimentEventBuilder()
                .setCode(0)
                .setSpaceId(spaceId)
                .setTrackId(trackId)
                .setMessage(reason)
                .setVersion("1")
                .setSampleRatio(sampleRatio);
        ExperimentTracker.getInstance()
                .getExperiment(268435471)
                .track(experimentEventBuilder);
    }

    public void install() {
        // Same as install with no callback, so a failure is only recorded.
        install(null);
    }

    public void install(InstallCallback nestedCallback) {
        // Example: after an accepted call at 1000 ms, a call at 1400 ms (difference 400) is
        // dropped, while one at 1600 ms is accepted.
        if (lastInstallTime == -1 || SystemClock.elapsedRealtime() - lastInstallTime > 500) {
            lastInstallTime = SystemClock.elapsedRealtime();
        } else {
            return;
        }

        Throwable reason;
        String ref;

        // Because non-null ad info always takes the activity route, the fragment route is used
        // only when adInfo is null and the activity is alive.
        if (activityRef.get() == null || activityRef.get().isDestroyed() ||
                this.adInfo != null) {
            try {
                Context context = TapAdGlobal.appContext.getApplicationContext();
                Intent intent = Stub_Install_or_OpenApp_Translucent_Activity.getNewIntent(context, this.apkFile, this.adInfo, nestedCallback);
                // NEW_TASK is needed because the activity is started from the application context
                // rather than from an activity.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
                return;
            } catch (Throwable ex) {
                reason = ex;
                ref = "activity";
                TapADLogger.e("Get Experiment Tap Activity :" + reason.getMessage());
            }
        } else {
            try {
                launchInstallFragment(activityRef.get(), nestedCallback);
                return;
            } catch (Throwable ex) {
                reason = ex;
                ref = "fragment";
                TapADLogger.e("Get Experiment Tap Activity :" + reason.getMessage());
            }
        }

        // Reached only after the chosen route threw, which means reason and ref have both been
        // assigned.
        reportFailure(reason, ref);
        if (nestedCallback != null) {
            nestedCallback.onResult(false);
        }
    }
}
