/*
 * Runs one ad's APK download as a state machine: onInteraction picks the next step from the
 * current state, download streams the file on OkHttp's threads, postState brings each result back
 * to the main thread, and changeState records it and tells the listeners. State, progress and call
 * are read and written only on the main thread. A finished download goes straight to install, and
 * a successful install moves the state on to INSTALLED.
 */
package com.tapsdk.tapad.internal;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.tapsdk.tapad.internal.install.InstallLauncher;
import com.tapsdk.tapad.model.entities.AdInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Downloads an ad's APK when its banner button is clicked, into a folder that the install file
 * provider serves, and installs it. A click while downloading pauses; the next click starts again.
 * Listeners are called on the main thread.
 */
public class DownloadPresenter {

    public enum State { IDLE, DOWNLOADING, PAUSED, FAILED, COMPLETE, INSTALLED }

    public interface DownloadStateListener {
        void onDownloadStart();

        void onDownloadProgress(int percent);

        void onDownloadPause();

        void onDownloadComplete();

        void onDownloadFail();

        void onInstallComplete();
    }

    private final Activity activity;
    private final AdInfo adInfo;
    private final File apkFile;
    private final OkHttpClient client = new OkHttpClient();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<DownloadStateListener> listeners = new CopyOnWriteArrayList<>();

    private State state = State.IDLE;
    private int progress;
    private Call call;

    public DownloadPresenter(Activity activity, AdInfo adInfo) {
        this.activity = activity;
        this.adInfo = adInfo;
        // Named after the ad's track id, so each ad has one file, which each new download
        // truncates and writes from its first byte.
        this.apkFile = new File(activity.getExternalCacheDir(), "tapad_" + adInfo.trackId + ".apk");
    }

    public void addDownloadStateListener(DownloadStateListener listener) {
        listeners.add(listener);
    }

    public State getState() {
        return state;
    }

    public int getProgress() {
        return progress;
    }

    /** The banner button's click, on the main thread. */
    public void onInteraction() {
        // IDLE, PAUSED and FAILED all fall to the default and start a fresh download from 0
        // percent; a click once INSTALLED does nothing.
        switch (state) {
            case DOWNLOADING:
                // Cancelling makes the call's later news drop in postState; keeping the progress
                // leaves the paused label at the last percent.
                call.cancel();
                changeState(State.PAUSED, progress);
                break;
            case COMPLETE:
                install();
                break;
            case INSTALLED:
                break;
            default:
                download();
        }
    }

    private void download() {
        final Call download = client.newCall(new Request.Builder().url(adInfo.appInfo.downloadUrl).build());
        // Stored before enqueue, so postState can tell this download's news from an older call's.
        call = download;
        changeState(State.DOWNLOADING, 0);
        download.enqueue(new Callback() {
            @Override
            public void onFailure(Call failed, IOException e) {
                postState(download, State.FAILED, progress);
            }

            @Override
            public void onResponse(Call done, Response response) {
                // The output file is opened, and emptied, before the status check; the resources
                // close in reverse order whatever happens.
                try (Response body = response; InputStream in = body.body().byteStream();
                     OutputStream out = new FileOutputStream(apkFile)) {
                    if (!body.isSuccessful()) {
                        // A non-success status goes to the same catch, so it ends as FAILED.
                        throw new IOException("HTTP " + body.code());
                    }
                    long total = body.body().contentLength();
                    long read = 0;
                    byte[] buffer = new byte[8192];
                    for (int n; (n = in.read(buffer)) != -1; ) {
                        out.write(buffer, 0, n);
                        read += n;
                        // contentLength is -1 when the length is unknown; then no progress is
                        // posted and the state moves from start straight to COMPLETE.
                        if (total > 0) {
                            // The product is a long, so large files don't overflow before the
                            // division: 250,000 of 1,000,000 bytes gives 25.
                            postState(download, State.DOWNLOADING, (int) (read * 100 / total));
                        }
                    }
                } catch (IOException e) {
                    postState(download, State.FAILED, progress);
                    return;
                }
                postState(download, State.COMPLETE, 100);
            }
        });
    }

    /** Posts a download's news to the main thread; news of a paused download is dropped. */
    private void postState(final Call download, final State newState, final int newProgress) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // A progress post that repeats the last percent is dropped, so listeners hear each
                // percent once; in a 10 MB file up to about 13 full 8 KB reads share one percent.
                if (download == call && state == State.DOWNLOADING && !download.isCanceled()
                        && (newState != State.DOWNLOADING || newProgress != progress)) {
                    changeState(newState, newProgress);
                    if (newState == State.COMPLETE) {
                        // Installing follows the state change, so listeners hear of completion
                        // first.
                        install();
                    }
                }
            }
        });
    }

    private void install() {
        new InstallLauncher(activity, apkFile, adInfo).install(new InstallLauncher.InstallCallback() {
            @Override
            public void onResult(final boolean success) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // A failed install leaves the state at COMPLETE, so the next click tries
                        // the install again.
                        if (success && state == State.COMPLETE) {
                            changeState(State.INSTALLED, 100);
                        }
                    }
                });
            }
        });
    }

    private void changeState(State newState, int newProgress) {
        State oldState = state;
        state = newState;
        progress = newProgress;
        // The copy-on-write list lets a listener add listeners during the loop; this loop keeps
        // seeing the list as it was when it began.
        for (DownloadStateListener listener : listeners) {
            switch (newState) {
                case DOWNLOADING:
                    // A move within DOWNLOADING is progress; a move into it from any other state
                    // is a start.
                    if (oldState == State.DOWNLOADING) {
                        listener.onDownloadProgress(newProgress);
                    } else {
                        listener.onDownloadStart();
                    }
                    break;
                case PAUSED:
                    listener.onDownloadPause();
                    break;
                case FAILED:
                    listener.onDownloadFail();
                    break;
                case COMPLETE:
                    listener.onDownloadComplete();
                    break;
                // changeState is never called with IDLE, so only INSTALLED reaches this branch.
                default:
                    listener.onInstallComplete();
            }
        }
    }
}
