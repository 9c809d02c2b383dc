/*
 * getExperiment binds an event type; each track call builds a map, samples it, stamps the event
 * type and queues it. One background thread calls TrackUploader.upload, so uploads run one at a
 * time in the order queued.
 */
package com.tapsdk.tapad.internal.tracker.experiment;

import com.tapsdk.tapad.internal.tracker.experiment.event.ExperimentEventBuilder;
import com.tapsdk.tapad.internal.tracker.experiment.events.ExperimentEventBuilder2;
import com.tapsdk.tapad.internal.upload.TrackUploader;

import java.util.HashMap;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Sends experiment events through TrackUploader on a background thread, one experiment a type.
 */
public class ExperimentTracker {

    private static final ExperimentTracker instance = new ExperimentTracker();

    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final Random random = new Random();

    public static ExperimentTracker getInstance() {
        return instance;
    }

    public Experiment getExperiment(int eventType) {
        // Each call makes a new Experiment that holds only the event type.
        return new Experiment(eventType);
    }

    public class Experiment {

        private final int eventType;

        Experiment(int eventType) {
            this.eventType = eventType;
        }

        public void track(ExperimentEventBuilder builder) {
            send(builder.build(), builder.sampleRatio);
        }

        public void track(ExperimentEventBuilder2 builder) {
            // ExperimentEventBuilder2 carries no ratio, so its events are never sampled out.
            send(builder.build(), Integer.MAX_VALUE);
        }

        /**
         * A ratio in 0..100 is the percentage of events sent; any other value (Integer.MAX_VALUE
         * when unset) sends every one.
         */
        private void send(final HashMap<String, String> contents, int sampleRatio) {
            // nextInt(100) gives 0 to 99, so a ratio of 30 passes 30 values in 100, 0 passes none
            // and 100 passes all.
            if (sampleRatio >= 0 && sampleRatio <= 100 && random.nextInt(100) >= sampleRatio) {
                return;
            }
            // Set after sampling, and over any event_type the builder put in.
            contents.put("event_type", String.valueOf(eventType));
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    TrackUploader.getInstance().upload(contents);
                }
            });
        }
    }
}
