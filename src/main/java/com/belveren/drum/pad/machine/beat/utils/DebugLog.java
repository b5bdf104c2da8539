/*
 * Routes debug and error messages to logcat and, when session settings report the network online,
 * also to Crashlytics under this class's own tag rather than the caller's. Every public method is
 * gated by isLoggingEnabled, which returns false, so as written calls print and forward nothing.
 */
package com.belveren.drum.pad.machine.beat.utils;

import android.text.TextUtils;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.belveren.drum.pad.machine.beat.DrumPadMachineApplication;
import com.belveren.drum.pad.machine.beat.session.SessionSettings;

/**
 * Wrapper around standard logger.
 * Allow to enable/disable printing of information in logcat.
 * Depending on session settings - turn on/off logging in {@link Crashlytics}.
 */
@Deprecated
public class DebugLog {
    private static final String tag = DebugLog.class.getSimpleName();
    private static boolean loggingEnabled = false;
    private static long firstTimestamp = 0;
    private static long lastTimestamp = 0;

    /**
     * Crashlytics forwarding needs both a non-null SessionSettings from the application instance
     * and an online network flag; a null settings object simply turns forwarding off.
     */
    private static boolean isCrashlyticsEnabled(){
        SessionSettings settings = DrumPadMachineApplication.getInstance().getSettings();
        return settings != null && settings.isNetworkOnline();
    }

    public static void verbose(String tag, String message) {
        if (isLoggingEnabled()) {
            Log.v(tag,message);
        }
    }

    public static void debug(String tag, String message) {
        if (isLoggingEnabled()) {
            Log.d(tag,message);
            if(isCrashlyticsEnabled())
                Crashlytics.log(1, DebugLog.tag, message);
        }
    }

    public static void error(String tag, String message) {
        if (isLoggingEnabled()) {
            Log.e(tag,message);
            if(isCrashlyticsEnabled())
                Crashlytics.log(0, DebugLog.tag, message);
        }
    }

    public static void errorWithThrowable(String tag, String message, Throwable t) {
        if (isLoggingEnabled()) {
            // An empty or null message skips the error line, but the stack trace is still printed.
            if(!(TextUtils.isEmpty(message))){
                error(tag, message);
            }
            t.printStackTrace();
        }
    }

    private static boolean isLoggingEnabled(){
        return false;
    }
}
