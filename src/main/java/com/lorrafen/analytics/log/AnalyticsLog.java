/*
 * Holds one static logger with a single logcat handler; the logger passes every level, so the
 * handler's level alone decides what is printed, and log and logError feed it at FINE and SEVERE.
 */
package com.lorrafen.analytics.log;

import android.util.Log;

import androidx.annotation.NonNull;

import java.util.Locale;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

/**
 * Routes java.util.logging records of the analytics module to logcat under the tag
 * AnalyticsModule. Nothing is printed until setLevel raises the handler above OFF.
 */
public class AnalyticsLog {

    private static final Logger LOGGER = Logger.getLogger("com.lorrafen.analytics");
    private static final Handler HANDLER = new Handler() {
        @Override
        public void publish(LogRecord record) {
            if (!isLoggable(record)) {
                return;
            }
            String message = record.getMessage();
            if (record.getThrown() != null) {
                message += "\n" + Log.getStackTraceString(record.getThrown());
            }
            // SEVERE records print at error priority; every lower level, WARNING included, prints
            // at debug.
            Log.println(record.getLevel().intValue() >= Level.SEVERE.intValue() ? Log.ERROR : Log.DEBUG,
                    "AnalyticsModule", message);
        }

        @Override
        public void flush() {
        }

        @Override
        public void close() {
        }
    };

    static {
        // Without this, records would also reach the parent loggers' handlers and could be printed
        // twice.
        LOGGER.setUseParentHandlers(false);
        LOGGER.setLevel(Level.ALL);
        HANDLER.setLevel(Level.OFF);
        LOGGER.addHandler(HANDLER);
    }

    public static void setLevel(@NonNull Level level) {
        HANDLER.setLevel(level);
    }

    public static void log(String msg, Object... args) {
        // The message is formatted before any level check, so it is built even when nothing is
        // printed; the fixed locale keeps number formatting the same on every device.
        LOGGER.log(Level.FINE, String.format(Locale.ENGLISH, msg, args));
    }

    public static void logError(String msg, Throwable e) {
        LOGGER.log(Level.SEVERE, msg, e);
    }
}
