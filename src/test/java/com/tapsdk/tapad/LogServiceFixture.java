package com.tapsdk.tapad;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.tapsdk.tapad.internal.install.InstallLauncher;

import java.io.File;
import java.lang.reflect.Field;
import java.util.concurrent.TimeUnit;

import logservice.LogService;

import org.robolectric.RuntimeEnvironment;

/**
 * Starts the SDK as the host app does, and the stand-in log service on port 443 of the loopback,
 * where the test JVM's hosts file and trust store send the SDK's uploads.
 */
public final class LogServiceFixture {

    /**
     * The same value is used as the media key and as the log service secret, so both ends agree.
     */
    public static final String SECRET = "media-key";

    private static LogService logService;

    /** The crash log folder; CrashReporter takes it from the first init's context, once a process. */
    public static File crashLogDir;

    /** init as the host calls it, with previous as the crash handler that was there before. */
    public static void initSdk(Thread.UncaughtExceptionHandler previous) throws ReflectiveOperationException {
        // installs are debounced process-wide while Robolectric's clock starts anew for each test,
        // so each test starts as a fresh process does
        Field lastInstallTime = InstallLauncher.class.getDeclaredField("lastInstallTime");
        lastInstallTime.setAccessible(true);
        lastInstallTime.setLong(null, -1);
        // This is set before init, so previous is the handler the SDK finds already in place.
        Thread.setDefaultUncaughtExceptionHandler(previous);
        TapAdConfig config = new TapAdConfig();
        config.mMediaId = 1001;
        config.mMediaVersion = "1";
        config.mMediaKey = SECRET;
        // The path is computed once and kept, because later inits won't change the folder
        // CrashReporter uses.
        if (crashLogDir == null) {
            crashLogDir = new File(RuntimeEnvironment.getApplication().getExternalCacheDir(), "tapad/crashlog");
        }
        TapAdManager.get().init(RuntimeEnvironment.getApplication(), config);
    }

    /** The running stand-in with no records left from earlier tests. */
    public static synchronized LogService logService(String secret) throws Exception {
        // The old server is stopped first, so port 443 is free and no records from an earlier test
        // are left.
        if (logService != null) {
            logService.stop();
        }
        logService = new LogService(443, secret, "target/log-service/server.p12", "changeit".toCharArray());
        return logService;
    }

    public static synchronized void stopLogService() {
        // Only valid after logService has started a server; otherwise logService is null.
        logService.stop();
    }

    /**
     * Polls until the condition holds, for work the SDK does off the caller's thread, running the
     * main looper's posted work on each pass.
     */
    public static boolean eventually(java.util.function.BooleanSupplier condition) throws InterruptedException {
        // At most 200 passes of 50 ms each, so it gives up after about 10 seconds.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            TimeUnit.MILLISECONDS.sleep(50);
            // Work posted to the main looper runs only when the looper is idled, so SDK callbacks
            // posted there need this.
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The condition is checked once more after the loop, so the answer reflects the state
        // after the last pass.
        return condition.getAsBoolean();
    }
}
