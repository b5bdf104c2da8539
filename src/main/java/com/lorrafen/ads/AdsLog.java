/*
 * Wraps android.util.Log under one fixed tag and prefixes every message with its category's
 * prefix. Each method first checks Log.isLoggable for its level, so when that level is off for the
 * tag nothing is formatted or written.
 */
package com.lorrafen.ads;

import android.util.Log;

import java.util.Locale;

public final class AdsLog {

    /**
     * Log.isLoggable rejects tags longer than 23 characters on older Android releases, so this tag
     * must stay short.
     */
    private static final String TAG = "EBAds";

    public static void logVerbose(LogCategory category, String message) {
        if (Log.isLoggable(TAG, Log.VERBOSE)) {
            Log.v(TAG, category.getPrefix() + message);
        }
    }

    /**
     * Formatting with Locale.ENGLISH keeps output independent of the device locale; for example
     * "%.2f" with 1.5 gives "1.50" rather than "1,50" under a German locale. In these varargs
     * overloads a literal percent sign must be written as "%%", while the two-argument overloads
     * print the message unformatted.
     */
    public static void logVerbose(LogCategory category, String message, Object... args) {
        if (Log.isLoggable(TAG, Log.VERBOSE)) {
            Log.v(TAG, category.getPrefix() + String.format(Locale.ENGLISH, message, args));
        }
    }

    public static void logDebug(LogCategory category, String message) {
        if (Log.isLoggable(TAG, Log.DEBUG)) {
            Log.d(TAG, category.getPrefix() + message);
        }
    }

    public static void logDebug(LogCategory category, String message, Object... args) {
        if (Log.isLoggable(TAG, Log.DEBUG)) {
            Log.d(TAG, category.getPrefix() + String.format(Locale.ENGLISH, message, args));
        }
    }

    public static void logInfo(LogCategory category, String message) {
        if (Log.isLoggable(TAG, Log.INFO)) {
            Log.i(TAG, category.getPrefix() + message);
        }
    }

    public static void logInfo(LogCategory category, String message, Object... args) {
        if (Log.isLoggable(TAG, Log.INFO)) {
            Log.i(TAG, category.getPrefix() + String.format(Locale.ENGLISH, message, args));
        }
    }

    public static void logWarning(LogCategory category, String message) {
        if (Log.isLoggable(TAG, Log.WARN)) {
            Log.w(TAG, category.getPrefix() + message);
        }
    }

    public static void logWarning(LogCategory category, String message, Throwable e) {
        if (Log.isLoggable(TAG, Log.WARN)) {
            Log.w(TAG, category.getPrefix() + message, e);
        }
    }

    public static void logError(LogCategory category, String message) {
        if (Log.isLoggable(TAG, Log.ERROR)) {
            Log.e(TAG, category.getPrefix() + message);
        }
    }

    /**
     * A call with exactly one Throwable after the message resolves to this overload rather than
     * the varargs one, since Java tries fixed-arity overloads first. The stack trace is then
     * passed to Log; a Throwable among several format arguments is printed only through its
     * toString.
     */
    public static void logError(LogCategory category, String message, Throwable e) {
        if (Log.isLoggable(TAG, Log.ERROR)) {
            Log.e(TAG, category.getPrefix() + message, e);
        }
    }

    public static void logError(LogCategory category, String message, Object... args) {
        if (Log.isLoggable(TAG, Log.ERROR)) {
            Log.e(TAG, category.getPrefix() + String.format(Locale.ENGLISH, message, args));
        }
    }
}
