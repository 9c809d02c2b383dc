/*
 * UI-less fragment that launches the system package installer for a downloaded APK and reports the
 * outcome to an InstallCallback. startInstall ignores calls that come within one second of the
 * last accepted one. Otherwise it posts a task that reports the install-start monitor URLs, checks
 * the file, builds a content URI and starts the installer for a result. A failure to build the URI
 * is recorded as an experiment event with code 1, and a failure to start the installer with code
 * 2. The stored callback is answered in onActivityResult, and also with success whenever the
 * fragment stops while it holds a callback.
 */
package com.tapsdk.tapad.internal.install;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.SystemClock;

import com.tapsdk.tapad.internal.tracker.MonitorTracker;
import com.tapsdk.tapad.internal.tracker.experiment.ExperimentTracker;
import com.tapsdk.tapad.internal.tracker.experiment.event.ExperimentEventBuilder;
import com.tapsdk.tapad.internal.utils.ContentUriUtils;
import com.tapsdk.tapad.internal.utils.TapADLogger;
import com.tapsdk.tapad.model.entities.AdInfo;

import java.io.File;

public class InstallFragment extends Fragment {

    public static final String FRAGMENT_TAG = "InstallFragment";
    /**
     * Request code that onActivityResult matches to treat the result as coming from the installer.
     */
    public static final int REQUEST_CODE_INSTALL = 1;

    private InstallLauncher.InstallCallback callback;
    /**
     * elapsedRealtime of the last accepted startInstall call, or -1 before the first one.
     */
    private volatile long lastInstallTime = -1;

    public void startInstall(InstallLauncher.InstallCallback nestedCallback, final File apkFile, final AdInfo adInfo) {
        // Example: if the last accepted call was at 5000 ms, a call at 5800 ms (difference 800,
        // not above 1000) is ignored, while a call at 6100 ms is accepted and becomes the new
        // timestamp.
        if (lastInstallTime == -1 || SystemClock.elapsedRealtime() - lastInstallTime > 1000) {
            lastInstallTime = SystemClock.elapsedRealtime();
        } else {
            return;
        }

        // Handler() binds to the calling thread's looper, so the install work runs as a later
        // message on that thread.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                if (adInfo != null && adInfo.materialInfo != null) {
                    TapADLogger.d("startInstall " + adInfo.appInfo.packageName);
                }

                // 上报 install_start 监测 埋点
                if (adInfo != null && adInfo.installStartMonitorUrls != null &&
                        adInfo.installStartMonitorUrls.size() > 0) {
                    MonitorTracker.getInstance().reportUrls(
                            adInfo.installStartMonitorUrls,
                            null,
                            adInfo.getInstallStartMonitorHeaderListWrapper()
                    );
                }

                // The callback is stored before the file check, so onStop and onActivityResult may
                // report to it even when the URI or the installer fails; a missing APK clears it
                // and fails at once.
                callback = nestedCallback;
                if (null == apkFile || !apkFile.exists()) {
                    callback = null;
                    if (nestedCallback != null) {
                        nestedCallback.onResult(false);
                    }
                    return;
                }

                Context context;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    context = getContext();
                } else {
                    context = null;
                }

                String trackId;
                long spaceId;
                int sampleRatio;
                if (adInfo != null) {
                    trackId = adInfo.trackId;
                    spaceId = adInfo.spaceId;
                    sampleRatio = adInfo.sampleRatioInstall;
                    // A ratio outside 0..100 is replaced by Integer.MAX_VALUE; for example 150
                    // becomes MAX_VALUE, while 50 is kept as is.
                    if (sampleRatio < 0 || sampleRatio > 100) {
                        sampleRatio = Integer.MAX_VALUE;
                    }
                } else {
                    trackId = null;
                    // Without ad info, the event carries no track id, Long.MAX_VALUE as the space
                    // id, and the same ratio used for out-of-range values.
                    spaceId = Long.MAX_VALUE;
                    sampleRatio = Integer.MAX_VALUE;
                }
                Uri uri = null;
                try {
                    uri = ContentUriUtils.getUriForFile(context, apkFile);
                } catch (Throwable ex) {
                    // Code 1 marks a failure to build the URI. uri stays null, so the installer is
                    // not started and the callback gets no answer here.
                    ExperimentEventBuilder experimentEventBuilder = new ExperimentEventBuilder()
                            .setCode(1)
                            .setSpaceId(spaceId)
                            .setTrackId(trackId)
                            .setMessage(ex.getMessage())
                            .setVersion("1")
                            .setSampleRatio(sampleRatio);
                    ExperimentTracker.getInstance()
                            .getExperiment(268435471)
                            .track(experimentEventBuilder);
                }
                if (uri != null) {
                    Intent intent = ContentUriUtils.getInstallIntent(uri);
                    try {
                        // The installer's result comes back to onActivityResult with
                        // REQUEST_CODE_INSTALL.
                        startActivityForResult(intent, REQUEST_CODE_INSTALL);
                    } catch (Throwable throwable) {
                        // Code 2 marks a failure to start the installer activity.
                        ExperimentEventBuilder experimentEventBuilder = new ExperimentEventBuilder()
                                .setCode(2)
                                .setSpaceId(spaceId)
                                .setTrackId(trackId)
                                .setMessage(throwable.getMessage())
                                .setVersion("1")
                                .setSampleRatio(sampleRatio);
                        ExperimentTracker.getInstance()
                                .getExperiment(268435471)
                                .track(experimentEventBuilder);
                    }
                }
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        TapADLogger.d("InstallFragment onActivityResult callback000:" + requestCode);

        if (requestCode == REQUEST_CODE_INSTALL) {
            TapADLogger.d("InstallFragment onActivityResult callback111");
            if (callback != null) {
                callback.onResult(true);
                return;
            }
        }

        if (callback != null) {
            callback.onResult(false);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
        if (callback != null) {
            TapADLogger.d("InstallFragment onStop callback onResult");
            callback.onResult(true);
        }
    }
}
