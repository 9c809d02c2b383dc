package com.tapsdk.tapad.internal.tracker.experiment.util;

import net.jpountz.lz4.LZ4Factory;

public class Lz4Compressor {

    /** One LZ4 block; the reader needs the raw length, which the upload sends beside it. */
    public static byte[] compress(byte[] bytes) {
        // The factory may pick native or Java code; the block format is the same either way.
        return LZ4Factory.fastestInstance().fastCompressor().compress(bytes);
    }
}
