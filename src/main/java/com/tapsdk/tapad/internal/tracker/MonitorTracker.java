/*
 * Each URL gets its own asynchronous call on one shared OkHttpClient, so the method returns at
 * once and reports finish in any order.
 */
package com.tapsdk.tapad.internal.tracker;

import com.tapsdk.tapad.internal.utils.TapADLogger;
import com.tapsdk.tapad.model.entities.AdInfo;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Reports an ad's monitor URLs: a GET of each, with the ad's monitor headers, off the caller's
 * thread. A failed report is logged and dropped.
 */
public class MonitorTracker {

    private static final MonitorTracker instance = new MonitorTracker();

    private final OkHttpClient client = new OkHttpClient();

    public static MonitorTracker getInstance() {
        return instance;
    }

    public void reportUrls(List<String> urls, Map extMap, AdInfo.HeaderListWrapper headers) {
        for (String url : urls) {
            Request.Builder request = new Request.Builder().url(url);
            // Names and values pair up by index, and addHeader keeps repeated names rather than
            // replacing them.
            for (int i = 0; i < headers.names.size(); i++) {
                request.addHeader(headers.names.get(i), headers.values.get(i));
            }
            client.newCall(request.build()).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    // Only the URL and the exception message are logged; nothing is retried.
                    TapADLogger.w("monitor report failed: " + call.request().url() + " " + e.getMessage());
                }

                @Override
                public void onResponse(Call call, Response response) {
                    // The body is closed unread and the status is not checked, so any response
                    // counts as done.
                    response.close();
                }
            });
        }
    }
}
