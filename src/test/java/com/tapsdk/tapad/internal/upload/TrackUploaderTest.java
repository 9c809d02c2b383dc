/*
 * Tests TrackUploader.upload against the loopback log service. A record's own fields must arrive
 * together with the common parameters the uploader adds: SDK version and name, package name,
 * device id and os. The upload must still be accepted when the default locale is ar-EG. A service
 * started with another secret must refuse it, so upload returns false and the queue stays empty.
 * Each test initialises the SDK in setUp and starts its own service.
 */
package com.tapsdk.tapad.internal.upload;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.tapsdk.tapad.LogServiceFixture;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import logservice.LogService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TrackUploaderTest {

    @Before
    public void setUp() throws Exception {
        LogServiceFixture.initSdk(null);
    }

    private HashMap<String, String> record() {
        HashMap<String, String> record = new HashMap<>();
        record.put("event", "bid");
        record.put("space_id", "42");
        return record;
    }

    @Test
    public void uploadReachesLogServiceWithContentsAndCommonParams() throws Exception {
        LogService logService = LogServiceFixture.logService(LogServiceFixture.SECRET);

        assertTrue(TrackUploader.getInstance().upload(record()));

        Map<String, String> received = logService.records.poll(10, TimeUnit.SECONDS);
        assertNotNull(received);
        assertEquals("bid", received.get("event"));
        assertEquals("42", received.get("space_id"));
        assertEquals("31603043", received.get("sdk_version"));
        assertEquals("3.16.3.43", received.get("sdk_version_name"));
        assertEquals("com.welmetia.snake", received.get("app_package_name"));
        // Only the device id's length is fixed by the test, not its value.
        assertEquals(36, received.get("device_id").length());
        assertEquals("android", received.get("os"));
    }

    @Test
    public void uploadIsAcceptedUnderALocaleWithArabicDigits() throws Exception {
        LogService logService = LogServiceFixture.logService(LogServiceFixture.SECRET);
        Locale previous = Locale.getDefault();
        // Under ar-EG, locale-sensitive number formatting can produce Arabic-Indic digits instead
        // of ASCII ones; the upload is still expected to be accepted.
        Locale.setDefault(Locale.forLanguageTag("ar-EG"));
        try {
            assertTrue(TrackUploader.getInstance().upload(record()));
        } finally {
            // The default locale is JVM-wide, so it is restored in finally to keep it from leaking
            // into later tests.
            Locale.setDefault(previous);
        }
        assertNotNull(logService.records.poll(10, TimeUnit.SECONDS));
    }

    @Test
    public void uploadSignedWithAnotherSecretIsRefused() throws Exception {
        LogService logService = LogServiceFixture.logService("another-secret");

        // A service with another secret computes a different HMAC and answers 401, which upload is
        // expected to report as false.
        assertFalse(TrackUploader.getInstance().upload(record()));
        assertTrue(logService.records.isEmpty());
    }
}
