/*
 * A process-wide switch, off until some code sets it to true.
 */
package com.tapsdk.tapad.internal.network.debug;

public class DebugConfig {

    public static boolean verbose = false;
}
