/*
 * Thin wrappers over android.util.Log: errors always log and warnings always log with a "(Rel) "
 * prefix, while debug, info and verbose pass only when isLoggingEnabled is true, which as written
 * it never is.
 */
package com.bravotra.android.core;

import android.util.Log;

public class Logger {

    public static void logError(String tag, String message) {
        Log.e(tag, message);
    }

    public static void logDebug(String tag, String message) {
        if (!isLoggingEnabled()) return;
        Log.d(tag, message);
    }

    public static void logInfo(String tag, String message) {
        if (!isLoggingEnabled()) return;
        Log.i(tag, message);
    }

    public static void logVerbose(String tag, String message) {
        if (!isLoggingEnabled()) return;
        Log.v(tag, message);
    }

    public static void logWarning(String tag, String message) {
        Log.w(tag, "(Rel) " + message);
    }

    private static boolean isLoggingEnabled() {
        return false;
    }
}
