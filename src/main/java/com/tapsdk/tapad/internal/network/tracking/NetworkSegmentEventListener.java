/*
 * Tracks, for ad-request calls whose URL path starts with bid/adn_sdk/api_v2, which stages of each
 * OkHttp call succeeded or failed. It can then send one experiment event per finished call with
 * those stage states and timings. Every callback posts its work to this listener's own
 * single-thread scheduler. There the request body is decoded to find the track id, and a
 * CallRecord in a static map is updated; the map is shared by all listeners and keyed by that id.
 * Success callbacks go through reportEvent, while failure callbacks call reportEventAsync directly
 * with their exception. The record is dropped when the call-end stage arrives, whether the call
 * finished or failed.
 */
package com.tapsdk.tapad.internal.network.tracking;

import android.content.Context;

import com.tapsdk.tapad.TapAdGlobal;
import com.tapsdk.tapad.environment.SdkInfo;
import com.tapsdk.tapad.internal.config.RemoteConfig;
import com.tapsdk.tapad.internal.transport.codec.RequestBodyDecoder;
import com.tapsdk.tapad.internal.tracker.experiment.ExperimentTracker;
import com.tapsdk.tapad.internal.tracker.experiment.events.ExperimentEventBuilder2;
import com.tapsdk.tapad.internal.utils.ExceptionUtils;
import com.tapsdk.tapad.internal.utils.NetworkUtils;
import com.tapsdk.tapad.model.entities.TapAdReq;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.Scheduler;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.Executors;

import okhttp3.Call;
import okhttp3.EventListener;
import okhttp3.Handshake;
import okhttp3.HttpUrl;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

public class NetworkSegmentEventListener extends EventListener {

    public interface UrlFilter {
        boolean accepts(HttpUrl url);
    }

    private static final String TAG = "NetworkSegmentEventListener";

    /**
     * When the decoded ad type equals this value, the reported source becomes 100 instead of 0.
     */
    private static final long CALL_MARKER_ID = 1008239L;

    private static final String DEFAULT_CAUSE = "no cause";
    private static final String DEFAULT_MESSAGE = "no message";

    private static final String CALL_START = "callStart";

    //DNS start
    private static final String DNS_START = "dnsStart";
    private static final String DNS_END = "dnsEnd";

    //tcp + tls start
    private static final String CONNECT_START = "connectStart";
    // only for TLS connections
    private static final String SECURE_CONNECTION_START = "secureConnectionStart";
    private static final String SECURE_CONNECTION_END = "secureConnectionEnd";

    private static final String CONNECT_END = "connectEnd";

    //http request start
    private static final String REQUEST_HEADERS_START = "requestHeadersStart";
    private static final String REQUEST_HEADERS_END = "requestHeadersEnd";
    private static final String REQUEST_BODY_START = "requestBodyStart";

    // http request end
    private static final String REQUEST_BODY_END = "requestBodyEnd";

    //http response start
    private static final String RESPONSE_HEADERS_START = "responseHeadersStart";
    private static final String RESPONSE_HEADERS_END = "responseHeadersEnd";
    private static final String RESPONSE_BODY_START = "responseBodyStart";

    // http response end
    private static final String RESPONSE_BODY_END = "responseBodyEnd";


    // call end
    private static final String CALL_END = "callEnd";

    //call failed is reported as callEnd with a failed state

    private static final Map<String, Integer> EVENT_CODES = new HashMap<>();

    static {
        // Each code is the index of that stage in CallRecord.eventStates, so the codes must stay 0
        // to 15 to fit the 16-slot array, and encodeEvents emits digits in this order.
        EVENT_CODES.put(CALL_START, 0);
        EVENT_CODES.put(DNS_START, 1);
        EVENT_CODES.put(DNS_END, 2);
        EVENT_CODES.put(CONNECT_START, 3);
        EVENT_CODES.put(SECURE_CONNECTION_START, 4);
        EVENT_CODES.put(SECURE_CONNECTION_END, 5);
        EVENT_CODES.put(CONNECT_END, 6);
        EVENT_CODES.put(REQUEST_HEADERS_START, 7);
        EVENT_CODES.put(REQUEST_HEADERS_END, 8);
        EVENT_CODES.put(REQUEST_BODY_START, 9);
        EVENT_CODES.put(REQUEST_BODY_END, 10);
        EVENT_CODES.put(RESPONSE_HEADERS_START, 11);
        EVENT_CODES.put(RESPONSE_HEADERS_END, 12);
        EVENT_CODES.put(RESPONSE_BODY_START, 13);
        EVENT_CODES.put(RESPONSE_BODY_END, 14);
        EVENT_CODES.put(CALL_END, 15);
    }

    /**
     * One record per track id, updated from the scheduler threads of whichever listeners see that
     * call's events.
     */
    static class CallRecord {

        // state of every event: 0 not seen, 1 succeeded, 2 failed
        public final Integer[] eventStates;

        // call start millis
        public long startTime;

        // call end millis
        public long endTime;

        /**
         * Filling with 0 matters because encodeEvents unboxes each slot to int, and a null slot
         * would throw NullPointerException.
         */
        public CallRecord() {
            eventStates = new Integer[16];
            Arrays.fill(eventStates, 0);
        }
    }


    private static final String API_V2_SEGMENT = "api_v2";
    private static final String ADN_SDK_SEGMENT = "adn_sdk";
    private static final String BID_SEGMENT = "bid";

    // Accepts only urls whose path starts with /bid/adn_sdk/api_v2
    UrlFilter defaultUrlFilter = new UrlFilter() {

        @Override
        public boolean accepts(HttpUrl url) {
            // A null URL is rejected, so submitEvent skips the call without reporting it.
            if (url == null) {
                return false;
            }
            boolean result = false;

            List<String> paths = url.pathSegments();
            // Paths with fewer than three segments cannot match; for example, /bid/adn_sdk is
            // rejected.
            if (paths.size() < 3) {
                return result;
            }
            // Only the first three segments are compared, so /bid/adn_sdk/api_v2/ads is accepted
            // as well.
            if (BID_SEGMENT.equals(paths.get(0)) && ADN_SDK_SEGMENT.equals(paths.get(1))
                    && API_V2_SEGMENT.equals(paths.get(2))) {
                result = true;
            }

            return result;
        }
    };

    /**
     * Always the default filter; no setter replaces it.
     */
    private final UrlFilter urlFilter = defaultUrlFilter;

    private static final String CAUSE_KEY = "cause";
    private static final String MESSAGE_KEY = "message";

    /**
     * This map is static and shared by all listener instances. Records are added per track id and
     * removed when the call ends.
     */
    private static final ConcurrentMap<String, CallRecord> CALL_RECORDS = new ConcurrentHashMap<>();

    /**
     * Creation time of this listener, sent with each event as the listener start time.
     */
    private final long startTimeMillis = System.currentTimeMillis();

    /**
     * Each listener owns a single-thread executor, so its submitted events run one at a time in
     * the order they were posted.
     */
    private final Scheduler scheduler = Schedulers.from(Executors.newSingleThreadExecutor());

    /**
     * Builds one digit per stage in code order. For example, a call that passes callStart,
     * dnsStart, dnsEnd and connectStart, then fails to connect and fails overall, gives
     * 1111002000000002. It returns an empty string if any slot holds a value other than 0, 1 or 2,
     * or if the array length is not 16.
     */
    private String encodeEvents(CallRecord callRecord) {
        Integer[] eventState = callRecord.eventStates;
        StringBuilder events = new StringBuilder();
        if (16 == eventState.length) {
            for (int i = 0; i < eventState.length; i++) {
                int callStatus = eventState[i];
                if (0 == callStatus || 1 == callStatus || 2 == callStatus) {
                    events.append(String.valueOf(callStatus));
                } else {
                    return "";
                }
            }
        }
        return events.toString();
    }

    /**
     * Forwards only successful events; every failure path bypasses this method and calls
     * reportEventAsync with its exception.
     */
    private void reportEvent(Call call, String event, boolean success) {
        if (success) {
            reportEventAsync(call, event, success, null);
        }
    }


    /**
     * Moves decoding and tracking off the OkHttp callback thread. Both the emitted value and any
     * error are swallowed by the empty consumers, so reporting never affects the call.
     */
    private void reportEventAsync(Call call, String event, boolean successful, Exception e) {
        Observable.create(new ObservableOnSubscribe<Object>() {
                    @Override
                    public void subscribe(ObservableEmitter<Object> emitter) throws Exception {
                        try {
                            // submitEvent always returns a non-null placeholder, which RxJava 2
                            // requires for onNext.
                            emitter.onNext(submitEvent(call, event, successful, e));
                            emitter.onComplete();
                        } catch (Exception ex) {
                            emitter.onError(ex);
                        }
                    }
                }).subscribeOn(scheduler)
                .subscribe(new Consumer<Object>() {
                               @Override
                               public void accept(Object o) throws Exception {

                               }
                           }, new Consumer<Throwable>() {
                               @Override
                               public void accept(Throwable throwable) throws Exception {

                               }
                           }
                );
    }

    /**
     * Filters by URL, body and known stage, then decodes the request to update the shared record.
     * On call end it may also send the experiment event and then drops the record. It returns the
     * placeholder on every path.
     */
    private Object submitEvent(final Call call, String event, boolean successful, Exception ex) {
        Object result = new Object();
        final HttpUrl url = call.request().url();
        if (!urlFilter.accepts(url)) {
            return result;
        }

        RequestBody body = call.request().body();
        // Calls without a body, such as plain GETs, carry no ad request to decode and are ignored.
        if (null == body) {
            return result;
        }

        if (!EVENT_CODES.containsKey(event)) {
            return result;
        }
        Integer eventCode = EVENT_CODES.get(event);
        if (null == eventCode) {
            return result;
        }

        TapAdReq.AdRequest request = null;
        long adType = 0;
        String trackId = "";

        try {
            // The body is decoded again for every stage event. An IOException here skips the whole
            // update, including removal of the record.
            request = RequestBodyDecoder.decode(body);
            adType = request.getAdInfo().getAdType();
            trackId = request.getTrackId();

            CallRecord callRecord;
            // The null branch covers a record removed by another thread between containsKey and
            // get, so a record always exists after this block.
            if (!CALL_RECORDS.containsKey(trackId)) {
                callRecord = new CallRecord();
                CALL_RECORDS.put(trackId, callRecord);
            } else {
                callRecord = CALL_RECORDS.get(trackId);
                if (null == callRecord) {
                    callRecord = new CallRecord();
                    CALL_RECORDS.put(trackId, callRecord);
                }
            }
            // A later event for the same stage overwrites the earlier state, so the last report
            // wins.
            callRecord.eventStates[eventCode] = successful ? 1 : 2;

            if (0 == eventCode) {
                // These timestamps are taken when the scheduler runs the task, not when OkHttp
                // fired the callback.
                callRecord.startTime = System.currentTimeMillis();
            }

            if (15 == eventCode) {
                callRecord.endTime = System.currentTimeMillis();
            }

            String cause = "";

            JSONObject object = new JSONObject();
            try {
                Context context = TapAdGlobal.appContext;
                // With no network available, the cause says so whether or not an exception exists,
                // for example {"cause":"NoNetworkException","message":"no network available"}.
                if (null != context && !NetworkUtils.isNetworkAvailable(context)) {
                    if (null == ex || null == ex.getCause()) {
                        object.put(CAUSE_KEY, "NoNetworkException");
                    } else {
                        object.put(CAUSE_KEY, ex.getCause());
                    }
                    object.put(MESSAGE_KEY, "no network available");
                    cause = object.toString();
                } else if (null != ex) {
                    if (ex.getCause() == null) {
                        object.put(CAUSE_KEY, DEFAULT_CAUSE);
                    } else {
                        object.put(CAUSE_KEY, ex.getCause());
                    }

                    if (null == ex.getMessage()) {
                        object.put(MESSAGE_KEY, DEFAULT_MESSAGE);
                    } else {
                        object.put(MESSAGE_KEY, ex.getMessage());
                    }
                    cause = object.toString();
                }
            } catch (Throwable th) {
                // Any failure while building the JSON leaves cause as an empty string rather than
                // aborting the event.
                cause = "";
            }

            // The event is sent only at call end and only when the remote config value
            // dns_complete_log is 1; with the default of 0 nothing is sent.
            if (15 == eventCode && 1 == RemoteConfig.getInstance().get("dns_complete_log", Integer.class, 0)) {
                // Stays Long.MAX_VALUE when the items list is empty or absent, because the lookup
                // failure is ignored.
                long reqItemId = Long.MAX_VALUE;
                int source = 0;
                try {
                    reqItemId = request.getItemsList().get(0).getId();
                } catch (Throwable th) {
                    // ignore
                }
                if (CALL_MARKER_ID == adType) {
                    source = 100;
                }

                // Skipped if another thread already removed this track id's record after it was
                // updated above.
                if (CALL_RECORDS.containsKey(trackId)) {
                    // local dns complete log
                    // report every trace segment
                    ExperimentEventBuilder2 segmentEvent = new ExperimentEventBuilder2()
                            .setUrl(url.toString())
                            .setHost(url.host())
                            .setMethod("POST")
                            .setTrackId(trackId)
                            .setRequestItemId(reqItemId)
                            .setCause(cause)
                            .setErrorDetail(ExceptionUtils.describe(ex))
                            .setEvents(encodeEvents(callRecord))
                            .setSource(source)
                            .setSdkInfo(SdkInfo.getInstance().getInfo())
                            .setCallStartTime(callRecord.startTime)
                            .setCallEndTime(callRecord.endTime)
                            .setListenerStartTime(startTimeMillis);

                    ExperimentTracker.getInstance().getExperiment(268435471).track(segmentEvent);
                }
            }
            if (15 == eventCode) {
                // Removal happens even when no event was sent, so records do not pile up; a later
                // call with the same track id starts a fresh record.
                CALL_RECORDS.remove(trackId);
            }
        } catch (IOException e) {
            //ignore
        }

        return result;
    }

    @Override
    public void callEnd(Call call) {
        super.callEnd(call);
        reportEvent(call, CALL_END, true);
    }

    @Override
    public void callFailed(Call call, IOException ioe) {
        super.callFailed(call, ioe);
        // A failed call fills the same CALL_END slot as a finished one, but with state 2 and the
        // exception passed along.
        reportEventAsync(call, CALL_END, false, ioe);
    }

    @Override
    public void callStart(Call call) {
        super.callStart(call);
        reportEvent(call, CALL_START, true);
    }

    @Override
    public void connectEnd(Call call, InetSocketAddress inetSocketAddress, Proxy proxy, Protocol protocol) {
        super.connectEnd(call, inetSocketAddress, proxy, protocol);
        reportEvent(call, CONNECT_END, true);
    }

    @Override
    public void connectFailed(Call call, InetSocketAddress inetSocketAddress, Proxy proxy, Protocol protocol, IOException ioe) {
        super.connectFailed(call, inetSocketAddress, proxy, protocol, ioe);
        // A connect failure is stored in the CONNECT_END slot as state 2; a later successful
        // attempt on another route overwrites it with 1.
        reportEventAsync(call, CONNECT_END, false, ioe);
    }

    @Override
    public void connectStart(Call call, InetSocketAddress inetSocketAddress, Proxy proxy) {
        super.connectStart(call, inetSocketAddress, proxy);
        reportEvent(call, CONNECT_START, true);
    }

    @Override
    public void dnsEnd(Call call, String domainName, List<InetAddress> inetAddressList) {
        super.dnsEnd(call, domainName, inetAddressList);
        Exception exp = null;
        // An empty address list is treated as a DNS failure, with a made-up exception so the cause
        // JSON has a message.
        if (0 == inetAddressList.size()) {
            exp = new RuntimeException("dnsEnd no ip address");
        }
        reportEventAsync(call, DNS_END, inetAddressList.size() > 0, exp);
    }

    @Override
    public void dnsStart(Call call, String domainName) {
        super.dnsStart(call, domainName);
        reportEvent(call, DNS_START, true);
    }

    @Override
    public void requestBodyEnd(Call call, long byteCount) {
        super.requestBodyEnd(call, byteCount);
        reportEvent(call, REQUEST_BODY_END, true);
    }

    @Override
    public void requestBodyStart(Call call) {
        super.requestBodyStart(call);
        reportEvent(call, REQUEST_BODY_START, true);
    }

    @Override
    public void requestHeadersEnd(Call call, Request request) {
        super.requestHeadersEnd(call, request);
        reportEvent(call, REQUEST_HEADERS_END, true);
    }

    @Override
    public void requestHeadersStart(Call call) {
        super.requestHeadersStart(call);
        reportEvent(call, REQUEST_HEADERS_START, true);
    }

    @Override
    public void responseBodyEnd(Call call, long byteCount) {
        super.responseBodyEnd(call, byteCount);
        reportEvent(call, RESPONSE_BODY_END, true);
    }

    @Override
    public void responseBodyStart(Call call) {
        super.responseBodyStart(call);
        reportEvent(call, RESPONSE_BODY_START, true);
    }

    @Override
    public void responseHeadersEnd(Call call, Response response) {
        super.responseHeadersEnd(call, response);
        reportEvent(call, RESPONSE_HEADERS_END, true);
    }

    @Override
    public void responseHeadersStart(Call call) {
        super.responseHeadersStart(call);
        reportEvent(call, RESPONSE_HEADERS_START, true);
    }

    @Override
    public void secureConnectEnd(Call call, Handshake handshake) {
        super.secureConnectEnd(call, handshake);
        reportEvent(call, SECURE_CONNECTION_END, true);
    }

    @Override
    public void secureConnectStart(Call call) {
        super.secureConnectStart(call);
        reportEvent(call, SECURE_CONNECTION_START, true);
    }

}
