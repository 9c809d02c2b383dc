/*
 * Gives a 16-byte MD5 digest as 32 hex digits, two for each byte.
 */
package com.tapsdk.tapad.internal.tracker.experiment.util;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class HexUtils {

    /** The MD5 digest of the bytes as lowercase hex. */
    public static String md5Hex(byte[] bytes) throws NoSuchAlgorithmException {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(bytes)) {
            // Each byte prints as its unsigned value padded to two digits, so -1 gives ff.
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }
}
