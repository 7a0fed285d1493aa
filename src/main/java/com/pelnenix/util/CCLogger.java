/*
 * Writes error messages to android.util.Log at error level, with an optional method name and
 * throwable.
 */
package com.pelnenix.util;

import android.util.Log;

/**
 * Logging onto android.util.Log.
 */
public final class CCLogger {

    private CCLogger() {
    }

    public static void error(String tag, String message) {
        // String.valueOf turns a null message into the text null.
        Log.e(tag, String.valueOf(message));
    }

    public static void error(String tag, String method, String message, Throwable throwable) {
        Log.e(tag, method + ": " + message, throwable);
    }
}
