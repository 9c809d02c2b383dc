package com.tapsdk.tapad.internal.utils;

public class ExceptionUtils {

    /** The exception's class, message and cause; "" for null. */
    public static String describe(Exception e) {
        if (e == null) {
            return "";
        }
        // A null message prints as "null". The cause part is added only when there is a cause.
        return e.getClass().getName() + ": " + e.getMessage() + (e.getCause() == null ? "" : "; cause: " + e.getCause());
    }
}
