/*
 * Catches uncaught exceptions, writes their stack traces to cache files when they mention the
 * SDK's own package, and uploads every cached file through TrackUploader, deleting a file only
 * after a successful upload. init installs the singleton as the default handler and keeps the
 * previous handler. When a crash happens, recordCrash hands saving to the executor and sleeps, and
 * uncaughtException then passes control to the previous handler or kills the process. A remote
 * flag, read once when the singleton is created, can turn off both init and the async upload.
 */
package com.tapsdk.tapad.internal.upload.crash;

import android.text.TextUtils;

import com.tapsdk.tapad.TapAdConfig;
import com.tapsdk.tapad.TapAdManager;
import com.tapsdk.tapad.internal.config.RemoteConfig;
import com.tapsdk.tapad.internal.upload.TrackUploader;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.Locale;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class CrashReporter implements Thread.UncaughtExceptionHandler {
    private final static CrashReporter instance = new CrashReporter();
    /**
     * The flag is enabled when the remote value is 1, which is also the default when the key is
     * absent. Any other value disables it.
     */
    private final boolean enabled = RemoteConfig.getInstance()
            .get("sdk_crash_log_is_open", Integer.class, 1) ==1;

    private TapAdConfig config;
    private Thread.UncaughtExceptionHandler defaultHandler;
    /**
     * With no core threads and a SynchronousQueue, each execute hands its task straight to an idle
     * or new thread instead of queuing it. Idle threads end after 60 seconds.
     */
    private ThreadPoolExecutor executor = new ThreadPoolExecutor(
            0, Integer.MAX_VALUE, 60L, TimeUnit.SECONDS,
            new SynchronousQueue<>(), new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread thread = new Thread(r, "tapad_crash_thread");
            thread.setDaemon(false);
            return thread;
        }
    });
    /**
     * An empty string means the directory has not been resolved yet. getLogDir fills this in once
     * and reuses it.
     */
    private String logDir = "";

    /**
     * Getting the uploader here means the first use of CrashReporter also builds TrackUploader,
     * which reads TapAdManager's config.
     */
    TrackUploader uploader = TrackUploader.getInstance();

    private CrashReporter() {
    }

    public static CrashReporter getInstance() {
        return instance;
    }

    /**
     * Runs on an executor thread. Nothing is written until init has supplied config, and logs
     * without an SDK class in their trace are dropped.
     */
    private void saveLog(String log) {
        if (config == null) {
            return;
        }
        if (!TextUtils.isEmpty(log)) {
            try {
                // only crashes involving the SDK's own classes are recorded
                if (log.contains("com.tapsdk.tapad.")) {
                    String writeString = String.format(Locale.getDefault(),
                            "crashTime %d, mediaId %s, sdkVersion %s, crashLog: %s",
                            System.currentTimeMillis(), config.mMediaId, 31603043, log);
                    // Files are named by the crash time in seconds, e.g. a crash at 1234567 ms is
                    // written to "1234.log".
                    File logFile = new File(getLogDir(),
                            String.format(Locale.getDefault(), "%d.log", System.currentTimeMillis() / 1000));
                    try (FileOutputStream fos = new FileOutputStream(logFile)) {
                        fos.write(writeString.getBytes());
                    }

                    // Uploads every cached file, including logs left over from earlier runs, not
                    // just the one written here.
                    uploadCachedLogs();
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Writes the throwable's trace and then each cause in turn into one string. Synchronized, so
     * crashes on several threads are recorded one after another.
     */
    private synchronized void recordCrash(Throwable throwable) {
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        throwable.printStackTrace(pw);

        while ((throwable = throwable.getCause()) != null) {
            throwable.printStackTrace(pw);
        }
        pw.close();
        String log = sw.toString();
        if (!TextUtils.isEmpty(log)) {
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    saveLog(log);
                }
            });
            // give the worker thread time to persist the log before the process dies
            try {
                Thread.sleep(1000L);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Builds the path under the app's external cache directory on first use and creates the
     * directory if it is missing.
     */
    private String getLogDir() {
        if (!TextUtils.isEmpty(logDir)) {
            return logDir;
        }
        logDir = TapAdManager.get().appContext.getExternalCacheDir() + File.separator
                + "tapad" + File.separator + "crashlog";
        File f = new File(logDir);
        if (!f.exists()) {
            f.mkdirs();
        }
        return logDir;
    }

    /**
     * Each file is read line by line and rejoined with "\n", and empty files are skipped. A file
     * that fails to upload stays on disk and is tried again on the next call.
     */
    private synchronized void uploadCachedLogs() throws IOException {
        File dir = new File(getLogDir());
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            StringBuilder content = new StringBuilder();
            BufferedReader bufferedReader = new BufferedReader(new FileReader(file));
            String line = null;
            while ((line = bufferedReader.readLine()) != null) {
                content.append(line);
                content.append("\n");
            }
            bufferedReader.close();
            if (content.length() != 0) {
                HashMap<String, String> params = new HashMap<>();
                params.put("sdk_crash", content.toString());
                if (uploader == null) {
                    continue;
                }
                boolean success = uploader.upload(params);
                if (success) {
                    file.delete();
                }
            }
        }
    }

    /**
     * When the feature is disabled this does nothing and the existing handler stays installed.
     * Otherwise the previous handler is saved before the replacement so crashes can still be
     * passed on to it.
     */
    public void init(TapAdConfig config) {
        if (!enabled) {
            return;
        }
        defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(CrashReporter.this);
        this.config = config;
    }

    /**
     * Returns at once. Upload errors are printed on the worker thread and are not reported to the
     * caller.
     */
    public synchronized void uploadCachedLogsAsync() {
        if (!enabled) {
            return;
        }
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    uploadCachedLogs();
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        // The crash is recorded before control passes on, because the default handler usually ends
        // the process.
        recordCrash(throwable);
        if (defaultHandler != null) {
            defaultHandler.uncaughtException(thread, throwable);
        } else {
            // With no earlier handler to delegate to, the process ends itself after recording.
            android.os.Process.killProcess(android.os.Process.myPid());
        }
    }
}
