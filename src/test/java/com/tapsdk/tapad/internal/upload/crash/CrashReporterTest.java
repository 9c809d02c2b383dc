/*
 * Tests the uncaught-exception handling installed by initSdk; setUp starts the log service and
 * gives initSdk a handler that collects every throwable passed on to it. A crash whose stack frame
 * names an SDK class must be saved to the crash log directory, uploaded with the media id and
 * message, deleted, and handed on. A crash in a host class is only handed on. A log saved while
 * the service is down stays on disk until uploadCachedLogsAsync sends it.
 */
package com.tapsdk.tapad.internal.upload.crash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.tapsdk.tapad.LogServiceFixture;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import logservice.LogService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CrashReporterTest {

    /**
     * Throwables handed on by the installed handler, in order; each test expects its crash object
     * itself to be the first.
     */
    private final List<Throwable> passedOn = new ArrayList<>();
    private LogService logService;

    @Before
    public void setUp() throws Exception {
        logService = LogServiceFixture.logService(LogServiceFixture.SECRET);
        LogServiceFixture.initSdk(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable throwable) {
                passedOn.add(throwable);
            }
        });
    }

    /**
     * Fakes a crash without throwing: the one-frame stack trace decides which class the crash
     * seems to come from, and calling the default handler directly runs it on the test thread.
     */
    private Throwable crashIn(String className) {
        Throwable crash = new IllegalStateException("crash in " + className);
        crash.setStackTrace(new StackTraceElement[]{new StackTraceElement(className, "run", "Source.java", 7)});
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);
        return crash;
    }

    private File[] savedLogs() {
        File[] files = LogServiceFixture.crashLogDir.listFiles();
        // listFiles gives null when the directory doesn't exist, which counts here as no saved
        // logs.
        return files == null ? new File[0] : files;
    }

    @Test
    public void sdkCrashIsSavedUploadedDeletedAndPassedOn() throws Exception {
        Throwable crash = crashIn("com.tapsdk.tapad.internal.floating.FloatingDialogFragment");

        Map<String, String> record = logService.records.poll(10, TimeUnit.SECONDS);
        assertNotNull(record);
        assertTrue(record.get("sdk_crash").contains("mediaId 1001"));
        assertTrue(record.get("sdk_crash").contains("crash in com.tapsdk.tapad.internal.floating.FloatingDialogFragment"));
        // Deletion is expected only after the upload, so the test polls with eventually instead of
        // checking once.
        assertTrue(LogServiceFixture.eventually(() -> savedLogs().length == 0));
        assertSame(crash, passedOn.get(0));
    }

    @Test
    public void crashOutsideSdkIsNotSaved() throws Exception {
        Throwable crash = crashIn("com.welmetia.snake.Board");

        // Checked right after the handler returns: a host crash must leave no file, and no record
        // may arrive within one second.
        assertEquals(0, savedLogs().length);
        assertNull(logService.records.poll(1, TimeUnit.SECONDS));
        assertSame(crash, passedOn.get(0));
    }

    @Test
    public void logSavedWhileServiceIsDownIsUploadedLater() throws Exception {
        // With the service stopped the upload can't succeed, so exactly one log must stay on disk;
        // a new service with the same secret is started before the cached logs are requested.
        LogServiceFixture.stopLogService();
        crashIn("com.tapsdk.tapad.internal.install.InstallFragment");
        assertEquals(1, savedLogs().length);

        logService = LogServiceFixture.logService(LogServiceFixture.SECRET);
        // The call returns before sending, hence the ten-second poll below.
        CrashReporter.getInstance().uploadCachedLogsAsync();

        Map<String, String> record = logService.records.poll(10, TimeUnit.SECONDS);
        assertNotNull(record);
        assertTrue(record.get("sdk_crash").contains("crash in com.tapsdk.tapad.internal.install.InstallFragment"));
        assertTrue(LogServiceFixture.eventually(() -> savedLogs().length == 0));
    }
}
