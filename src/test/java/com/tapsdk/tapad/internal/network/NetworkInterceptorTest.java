/*
 * Checks that NetworkInterceptor, added to an OkHttp client, numbers each call, times it and hands
 * the request and response to a NetworkInterpreter. The Response the interpreter returns replaces
 * the original for the caller. On a failed call the interpreter gets the IOException, which is
 * then rethrown. A disabled interceptor calls no interpreter, and building one without an
 * interpreter throws.
 */
package com.tapsdk.tapad.internal.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.tapsdk.tapad.internal.network.interpreter.NetworkInterpreter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class NetworkInterceptorTest {

    private final MockWebServer server = new MockWebServer();

    private final List<Integer> responseIds = new ArrayList<>();
    private final List<NetworkInterceptor.Timing> timings = new ArrayList<>();
    private IOException reportedError;
    /**
     * The last Response the interpreter built, compared by identity with what the caller received.
     */
    private Response replacement;

    private final NetworkInterpreter interpreter = new NetworkInterpreter() {
        @Override
        public Response interpretResponse(int requestId, NetworkInterceptor.Timing timing, Request request, Response response) {
            responseIds.add(requestId);
            timings.add(timing);
            // Adds a header carrying the request id so the caller's response can be told apart
            // from the server's.
            replacement = response.newBuilder().header("X-Interpreted", String.valueOf(requestId)).build();
            return replacement;
        }

        @Override
        public void interpretError(int requestId, NetworkInterceptor.Timing timing, Request request, IOException e) {
            timings.add(timing);
            reportedError = e;
        }
    };

    @Before
    public void setUp() throws IOException {
        server.start();
    }

    @After
    public void tearDown() throws IOException {
        server.shutdown();
    }

    private OkHttpClient client(boolean enabled) {
        return new OkHttpClient.Builder()
                .addInterceptor(new NetworkInterceptor.Builder().setInterpreter(interpreter).setEnabled(enabled).build())
                .build();
    }

    private Response get(OkHttpClient client) throws IOException {
        return client.newCall(new Request.Builder().url(server.url("/bid")).build()).execute();
    }

    @Test
    public void numbersCallsAndHandsBackInterpretedResponse() throws IOException {
        server.enqueue(new MockResponse().setBody("a"));
        server.enqueue(new MockResponse().setBody("b"));
        OkHttpClient client = client(true);

        Response first = get(client);
        first.close();
        Response second = get(client);
        second.close();

        // Two calls through one interceptor get ids 1 and 2 in call order.
        assertEquals(List.of(1, 2), responseIds);
        // assertSame proves the interceptor returns the interpreter's object rather than the
        // network response.
        assertSame(replacement, second);
        assertEquals("2", second.header("X-Interpreted"));
        for (NetworkInterceptor.Timing timing : timings) {
            // Each timing has startTime set and an endTime no earlier than it.
            assertTrue(timing.startTime > 0);
            assertTrue(timing.endTime >= timing.startTime);
        }
    }

    @Test
    public void disabledInterceptorDoesNotCallInterpreter() throws IOException {
        server.enqueue(new MockResponse().setBody("a"));

        get(client(false)).close();

        assertTrue(responseIds.isEmpty());
    }

    @Test
    public void failureReachesInterpretErrorAndIsRethrown() throws IOException {
        // Shutting the server down first makes the connection attempt fail with an IOException.
        server.shutdown();
        try {
            get(client(true));
            fail("the call should fail");
        } catch (IOException e) {
            // The exception the interpreter saw is the same instance the caller catches.
            assertSame(reportedError, e);
        }
        // On failure only the start is stamped; endTime stays 0.
        assertEquals(0, timings.get(0).endTime);
        assertTrue(timings.get(0).startTime > 0);
    }

    @Test(expected = IllegalStateException.class)
    public void buildWithoutInterpreterThrows() {
        new NetworkInterceptor.Builder().build();
    }
}
