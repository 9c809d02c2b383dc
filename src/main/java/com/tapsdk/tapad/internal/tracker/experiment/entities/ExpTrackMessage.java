package com.tapsdk.tapad.internal.tracker.experiment.entities;

import com.tapsdk.tapad.internal.tracker.experiment.ExpTdsTrackerConfig;

import java.util.Map;

/**
 * One log record: its contents, the common params sent with it and its time in epoch seconds.
 */
public class ExpTrackMessage {

    public final ExpTdsTrackerConfig tdsTrackerConfig;
    public final Map<String, String> logContentsMap;
    public final Map<String, String> logCommonParams;
    /**
     * createTime is in seconds, so convert from milliseconds; for example, 1000 ms gives 1.
     */
    public final long createTime;

    /**
     * The arguments put createTime before logCommonParams, unlike the fields. Both maps are held
     * as given.
     */
    public ExpTrackMessage(ExpTdsTrackerConfig tdsTrackerConfig, Map<String, String> logContentsMap,
                           long createTime, Map<String, String> logCommonParams) {
        this.tdsTrackerConfig = tdsTrackerConfig;
        this.logContentsMap = logContentsMap;
        this.createTime = createTime;
        this.logCommonParams = logCommonParams;
    }
}
