/*
 * Sends a byte body by POST to a path under a base URL through the OkHttp client the Builder
 * supplies, blocking the calling thread until the response arrives.
 */
package com.tapsdk.tapad.internal.network;

import java.io.IOException;
import java.util.Map;

import okhttp3.Headers;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class HttpRequestClient {

    private final String baseUrl;
    private final OkHttpClient client;

    HttpRequestClient(Builder builder) {
        this.baseUrl = builder.baseUrl;
        this.client = builder.client;
    }

    /**
     * POSTs the bytes with exactly the given headers (the body adds no content type of its own)
     * and returns the response code; params are not sent.
     */
    public int post(String url, Map<String, String> params, Map<String, String> headers, byte[] body) throws IOException {
        // The base URL and path are joined as plain strings; with the default base, an empty
        // string, the path must be a full URL.
        Request request = new Request.Builder().url(baseUrl + url).headers(Headers.of(headers))
                .post(RequestBody.create(null, body)).build();
        // Closing the response frees its connection; the body is never read.
        try (Response response = client.newCall(request).execute()) {
            return response.code();
        }
    }

    public static class Builder {

        String baseUrl = "";
        OkHttpClient client;

        public Builder setBaseUrl(String baseUrl) {
            this.baseUrl = baseUrl;
            return this;
        }

        public Builder setClient(OkHttpClient client) {
            this.client = client;
            return this;
        }

        public HttpRequestClient build() {
            return new HttpRequestClient(this);
        }
    }
}
