/*
 * Wraps each OkHttp call to number it, time the network round trip and pass the request with its
 * response or its error to a NetworkInterpreter. The Builder gathers the enabled flag, verbose
 * flag and interpreter, and the constructor copies them in. When disabled, calls are still
 * numbered and timed, but the interpreter is never invoked and the original response passes
 * through unchanged.
 */
package com.tapsdk.tapad.internal.network;

import com.tapsdk.tapad.internal.network.interpreter.NetworkInterpreter;
import com.tapsdk.tapad.internal.network.debug.DebugConfig;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

public final class NetworkInterceptor implements Interceptor {

    private final boolean enabled;

    private final NetworkInterpreter interpreter;

    private final AtomicInteger requestCounter = new AtomicInteger(1);

    /**
     * Fails fast when no interpreter was set, so intercept never has to check for null.
     */
    NetworkInterceptor(Builder builder) {
        this.enabled = builder.enabled;
        final NetworkInterpreter interpreter = builder.interpreter;
        if (interpreter == null) {
            throw new IllegalStateException("NetworkInterpreter cannot be null");
        }
        this.interpreter = interpreter;
        // DebugConfig.verbose is static, so the last interceptor built sets verbosity for every
        // instance.
        DebugConfig.verbose = builder.verbose;
    }

    @Override
    public Response intercept(Interceptor.Chain chain) throws IOException {
        // Ids start at 1 and rise by one per intercepted call on this instance; the atomic
        // increment keeps ids distinct when calls run concurrently.
        final int requestId = requestCounter.getAndIncrement();
        final Request request = chain.request();
        final Timing timing = new Timing();
        final Response response;
        try {
            timing.startTime = System.currentTimeMillis();
            response = chain.proceed(request);
            // Only set on success, so on an IOException endTime stays 0 when the timing reaches
            // interpretError.
            timing.endTime = System.currentTimeMillis();
        } catch (IOException e) {
            if (enabled) {
                interpreter.interpretError(requestId, timing, request, e);
            }
            throw e;
        }
        // When enabled, the interpreter's returned response replaces the original one, so it must
        // hand back a usable response.
        return enabled ? interpreter.interpretResponse(requestId, timing, request, response) : response;
    }

    public static class Builder {

        boolean enabled = true;
        boolean verbose = false;

        NetworkInterpreter interpreter;

        public Builder setInterpreter(NetworkInterpreter interpreter) {
            this.interpreter = interpreter;
            return this;
        }

        public Builder setEnabled(boolean enabled) {
            this.enabled = enabled;
            return this;
        }

        public NetworkInterceptor build() {
            return new NetworkInterceptor(this);
        }

        public Builder setVerbose(boolean verbose) {
            this.verbose = verbose;
            return this;
        }
    }

    public static class Timing {

        public long startTime;
        public long endTime;

    }

}
