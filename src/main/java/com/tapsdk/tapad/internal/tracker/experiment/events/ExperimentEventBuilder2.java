/*
 * Setters turn each value into text and store it in a map under a fixed snake_case key; build
 * returns a copy of the map, so one builder can make several events and later setters leave built
 * ones alone.
 */
package com.tapsdk.tapad.internal.tracker.experiment.events;

import java.util.HashMap;

/**
 * An experiment event about one network call and its phases; null values are sent as empty
 * strings.
 */
public class ExperimentEventBuilder2 {

    private final HashMap<String, String> contents = new HashMap<>();

    private ExperimentEventBuilder2 put(String key, Object value) {
        // String.valueOf writes numbers in decimal, so a time of 1500 is sent as "1500"; a key set
        // twice keeps its last value.
        contents.put(key, value == null ? "" : String.valueOf(value));
        return this;
    }

    public ExperimentEventBuilder2 setUrl(String url) {
        return put("url", url);
    }

    public ExperimentEventBuilder2 setHost(String host) {
        return put("host", host);
    }

    public ExperimentEventBuilder2 setMethod(String method) {
        return put("method", method);
    }

    public ExperimentEventBuilder2 setTrackId(String trackId) {
        return put("track_id", trackId);
    }

    public ExperimentEventBuilder2 setRequestItemId(long requestItemId) {
        return put("request_item_id", requestItemId);
    }

    public ExperimentEventBuilder2 setCause(String cause) {
        return put("cause", cause);
    }

    public ExperimentEventBuilder2 setErrorDetail(String errorDetail) {
        return put("error_detail", errorDetail);
    }

    /**
     * The events are one string; any structure inside it is up to the caller.
     */
    public ExperimentEventBuilder2 setEvents(String events) {
        return put("events", events);
    }

    public ExperimentEventBuilder2 setSource(int source) {
        return put("source", source);
    }

    public ExperimentEventBuilder2 setSdkInfo(String sdkInfo) {
        return put("sdk_info", sdkInfo);
    }

    public ExperimentEventBuilder2 setCallStartTime(long callStartTime) {
        // The call times are stored as given; no unit is applied or checked.
        return put("call_start_time", callStartTime);
    }

    public ExperimentEventBuilder2 setCallEndTime(long callEndTime) {
        return put("call_end_time", callEndTime);
    }

    public ExperimentEventBuilder2 setListenerStartTime(long listenerStartTime) {
        return put("listener_start_time", listenerStartTime);
    }

    public HashMap<String, String> build() {
        return new HashMap<>(contents);
    }
}
