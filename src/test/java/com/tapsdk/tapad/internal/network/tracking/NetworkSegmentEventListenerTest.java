/*
 * Checks that NetworkSegmentEventListener, set as an OkHttp EventListener, uploads one record per
 * bid call to the fixture's log service. It does so only when remote config's dns_complete_log is
 * 1 and the path is the api_v2 bid path. A record carries the track id and first item id from the
 * protobuf request body, the URL, the host, a source, an event type and a string of per-phase
 * marks. On failure it also carries a JSON cause.
 */
package com.tapsdk.tapad.internal.network.tracking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.tapsdk.tapad.LogServiceFixture;
import com.tapsdk.tapad.internal.config.RemoteConfig;
import com.tapsdk.tapad.model.entities.TapAdReq;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import logservice.LogService;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NetworkSegmentEventListenerTest {

    private final MockWebServer bidServer = new MockWebServer();
    /**
     * One listener serves every call of this client, and its records go out through the SDK's log
     * upload.
     */
    private final OkHttpClient client = new OkHttpClient.Builder().eventListener(new NetworkSegmentEventListener()).build();
    private LogService logService;

    @Before
    public void setUp() throws Exception {
        LogServiceFixture.initSdk(null);
        // A fresh service for each test, keyed with the same secret the SDK was given as its media
        // key.
        logService = LogServiceFixture.logService(LogServiceFixture.SECRET);
        // Turns tracking on; the second test turns it off midway.
        RemoteConfig.getInstance().update(new JSONObject().put("dns_complete_log", 1));
        bidServer.start();
    }

    @After
    public void tearDown() throws IOException {
        bidServer.shutdown();
    }

    private void bid(HttpUrl url, String trackId, long adType) throws IOException {
        // The listener reads track_id and request_item_id from this protobuf body: the trackId,
        // and the id 77 of its one item.
        byte[] body = TapAdReq.AdRequest.newBuilder().setTrackId(trackId)
                .setAdInfo(TapAdReq.RequestAdInfo.newBuilder().setAdType(adType))
                .addItems(TapAdReq.RequestItem.newBuilder().setId(77)).build().toByteArray();
        Request request = new Request.Builder().url(url)
                .post(RequestBody.create(MediaType.get("application/x-protobuf"), body)).build();
        try (Response response = client.newCall(request).execute()) {
            // Reading the body to the end lets the call run through its response phases before the
            // response closes.
            response.body().string();
        }
    }

    @Test
    public void bidCallTracksEachPhaseOnce() throws Exception {
        bidServer.enqueue(new MockResponse().setBody("ok"));
        bidServer.enqueue(new MockResponse().setBody("ok"));
        HttpUrl url = bidServer.url("/bid/adn_sdk/api_v2/ads");

        bid(url, "track-phases", 1);
        // Polls up to 10 seconds for the uploaded record.
        Map<String, String> record = logService.records.poll(10, TimeUnit.SECONDS);
        assertNotNull(record);
        assertEquals("track-phases", record.get("track_id"));
        assertEquals("77", record.get("request_item_id"));
        assertEquals(url.toString(), record.get("url"));
        assertEquals("localhost", record.get("host"));
        assertEquals("0", record.get("source"));
        assertEquals("268435471", record.get("event_type"));
        // no TLS on this call, so slots 4 and 5 (secure connect) stay 0
        assertEquals("1111001111111111", record.get("events"));
        assertEquals("", record.get("cause"));

        // The same URL with ad type 1008239 is expected to report source 100 rather than 0.
        bid(url, "track-marker", 1008239);
        assertEquals("100", logService.records.poll(10, TimeUnit.SECONDS).get("source"));
    }

    @Test
    public void nothingTrackedWhenSwitchedOffOrOutsideBidPath() throws Exception {
        bidServer.enqueue(new MockResponse().setBody("ok"));
        bidServer.enqueue(new MockResponse().setBody("ok"));

        // An api_v1 path isn't tracked even with the switch on.
        bid(bidServer.url("/bid/adn_sdk/api_v1/ads"), "track-other-path", 1);
        // Setting dns_complete_log to 0 stops tracking of the v2 path too.
        RemoteConfig.getInstance().update(new JSONObject().put("dns_complete_log", 0));
        bid(bidServer.url("/bid/adn_sdk/api_v2/ads"), "track-switched-off", 1);

        // Neither call may produce a record within 2 seconds.
        assertNull(logService.records.poll(2, TimeUnit.SECONDS));
    }

    @Test
    public void failedCallEndsWithFailureAndItsCause() throws Exception {
        HttpUrl url = bidServer.url("/bid/adn_sdk/api_v2/ads");
        // Nothing listens at the URL any more, so the call fails before any response arrives.
        bidServer.shutdown();
        try {
            bid(url, "track-failed", 1);
            fail("nothing listens, so the call fails");
        } catch (IOException e) {
            Map<String, String> record = logService.records.poll(10, TimeUnit.SECONDS);
            assertNotNull(record);
            assertEquals("1111002000000002", record.get("events"));
            JSONObject cause = new JSONObject(record.get("cause"));
            // The cause field is JSON holding the exception's cause as text and its message,
            // matching the IOException the caller catches.
            assertEquals(String.valueOf(e.getCause()), cause.getString("cause"));
            assertEquals(e.getMessage(), cause.getString("message"));
        }
    }
}
