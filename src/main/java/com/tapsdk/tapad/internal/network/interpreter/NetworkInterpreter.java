package com.tapsdk.tapad.internal.network.interpreter;

import com.tapsdk.tapad.internal.network.NetworkInterceptor;

import java.io.IOException;

import okhttp3.Request;
import okhttp3.Response;

/**
 * Receives what NetworkInterceptor sees of each call; the interceptor's caller hands it in.
 */
public interface NetworkInterpreter {

    Response interpretResponse(int requestId, NetworkInterceptor.Timing timing, Request request, Response response);

    /**
     * This is the failure counterpart of interpretResponse, with no response to return.
     */
    void interpretError(int requestId, NetworkInterceptor.Timing timing, Request request, IOException e);
}
