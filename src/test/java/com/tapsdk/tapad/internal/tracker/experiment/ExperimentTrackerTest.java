/*
 * Checks through the loopback log service that an experiment event reaches it only as its sample
 * ratio allows: with ratio 0 nothing may arrive within two seconds, and with ratio 100 one record
 * must arrive carrying the event's code, space id and message, with the experiment id as its
 * event_type.
 */
package com.tapsdk.tapad.internal.tracker.experiment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.tapsdk.tapad.LogServiceFixture;
import com.tapsdk.tapad.internal.tracker.experiment.event.ExperimentEventBuilder;

import java.util.Map;
import java.util.concurrent.TimeUnit;

import logservice.LogService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ExperimentTrackerTest {

    /**
     * Events built here differ only in sample ratio; the track id is null on purpose, so the
     * record can show how a null field is sent.
     */
    private ExperimentEventBuilder event(int sampleRatio) {
        return new ExperimentEventBuilder().setCode(2).setSpaceId(9).setTrackId(null)
                .setMessage("installer missing").setVersion("1").setSampleRatio(sampleRatio);
    }

    @Test
    public void sampleRatioDecidesWhetherEventIsSent() throws Exception {
        LogServiceFixture.initSdk(null);
        LogService logService = LogServiceFixture.logService(LogServiceFixture.SECRET);

        ExperimentTracker.getInstance().getExperiment(268435471).track(event(0));
        assertNull(logService.records.poll(2, TimeUnit.SECONDS));

        ExperimentTracker.getInstance().getExperiment(268435471).track(event(100));
        Map<String, String> record = logService.records.poll(10, TimeUnit.SECONDS);
        assertNotNull(record);
        assertEquals("2", record.get("code"));
        assertEquals("9", record.get("space_id"));
        // The null track id from event() is expected as an empty string rather than a missing key.
        assertEquals("", record.get("track_id"));
        assertEquals("installer missing", record.get("message"));
        assertEquals("268435471", record.get("event_type"));
    }
}
