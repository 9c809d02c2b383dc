/*
 * Setters store each field as text in a map under a fixed key; build hands out a copy, so later
 * setters don't change events already built.
 */
package com.tapsdk.tapad.internal.tracker.experiment.event;

import java.util.HashMap;

/**
 * An experiment event with a result code; null values are sent as empty strings.
 */
public class ExperimentEventBuilder {

    private final HashMap<String, String> contents = new HashMap<>();
    /**
     * Kept outside the map, so it is never sent; ExperimentTracker reads it to sample, and the
     * default sends every event.
     */
    public int sampleRatio = Integer.MAX_VALUE;

    private ExperimentEventBuilder put(String key, Object value) {
        // A key set twice keeps its last value.
        contents.put(key, value == null ? "" : String.valueOf(value));
        return this;
    }

    public ExperimentEventBuilder setCode(int code) {
        return put("code", code);
    }

    public ExperimentEventBuilder setSpaceId(long spaceId) {
        return put("space_id", spaceId);
    }

    public ExperimentEventBuilder setTrackId(String trackId) {
        return put("track_id", trackId);
    }

    public ExperimentEventBuilder setMessage(String message) {
        return put("message", message);
    }

    public ExperimentEventBuilder setVersion(String version) {
        return put("version", version);
    }

    public ExperimentEventBuilder setSampleRatio(int sampleRatio) {
        this.sampleRatio = sampleRatio;
        return this;
    }

    public HashMap<String, String> build() {
        return new HashMap<>(contents);
    }
}
