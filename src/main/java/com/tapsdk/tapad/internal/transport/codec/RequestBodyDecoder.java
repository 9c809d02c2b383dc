package com.tapsdk.tapad.internal.transport.codec;

import com.tapsdk.tapad.model.entities.TapAdReq;

import java.io.IOException;

import okhttp3.RequestBody;
import okio.Buffer;

public class RequestBodyDecoder {

    /** Parses the body's bytes as an ad request; a body that isn't one throws IOException. */
    public static TapAdReq.AdRequest decode(RequestBody body) throws IOException {
        Buffer buffer = new Buffer();
        // The whole body is copied into memory, and a body that can be written only once is used
        // up by this.
        body.writeTo(buffer);
        return TapAdReq.AdRequest.parseFrom(buffer.readByteArray());
    }
}
