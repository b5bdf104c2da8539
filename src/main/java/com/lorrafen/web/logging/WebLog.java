/*
 * Routes the module's messages through a java.util.logging logger to Android logcat. The logger
 * accepts every level and does not forward to parent handlers, so the single LogcatHandler decides
 * what prints. That handler starts at Level.OFF, so nothing reaches logcat until setLevel is
 * called. The helper methods format messages before logging because the handler prints the
 * record's raw message.
 */
package com.lorrafen.web.logging;

import android.util.Log;

import androidx.annotation.NonNull;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

public class WebLog {

    private static final Logger LOGGER = Logger.getLogger("com.lorrafen.web");
    private static final LogcatHandler HANDLER = new LogcatHandler();

    static {
        // Without this, records would also go to the root logger's handlers.
        LOGGER.setUseParentHandlers(false);
        LOGGER.setLevel(Level.ALL);
        HANDLER.setLevel(Level.OFF);

        LogManager.getLogManager().addLogger(LOGGER);
        // LogcatHandler keeps Handler's identity equality, so this skips adding only when this
        // same instance is already attached to the logger returned by getLogger.
        addHandlerIfAbsent(LOGGER, HANDLER);
    }

    /**
     * Sets the threshold on the handler, not the logger. For example, Level.CONFIG prints config
     * and error calls but drops debug, which logs at FINE.
     */
    public static void setLevel(@NonNull Level level) {
        HANDLER.setLevel(level);
    }

    private static void log(Level level, String msg) {
        LOGGER.log(level, msg);
    }

    private static void log(Level level, String msg, Throwable e) {
        LOGGER.log(level, msg, e);
    }

    private static void log(Level level, String msg, Object... args) {
        // Formats with Locale.ENGLISH so numbers read the same in every device locale; ("retry in
        // %d(s)", 5) gives "retry in 5(s)".
        log(level, String.format(Locale.ENGLISH, msg, args));
    }

    public static void debug(String msg) {
        log(Level.FINE, msg);
    }

    public static void config(String msg) {
        log(Level.CONFIG, msg);
    }

    public static void config(String msg, Object... args) {
        log(Level.CONFIG, msg, args);
    }

    public static void error(String msg, Object... args) {
        log(Level.SEVERE, msg, args);
    }

    /**
     * Overload resolution picks this method when the second argument is a Throwable, so the
     * exception is attached to the record rather than used as a format argument.
     */
    public static void error(String msg, Throwable e) {
        log(Level.SEVERE, msg, e);
    }

    private static void addHandlerIfAbsent(@NonNull Logger logger, @NonNull Handler handler) {
        final Handler[] handlers = logger.getHandlers();
        for (Handler _handler : handlers) {
             if (_handler.equals(handler)) {
                 return;
             }
        }

        logger.addHandler(handler);
    }

    private static final class LogcatHandler extends Handler {

        private static final Map<Level, Integer> LEVEL_PRIORITIES = new HashMap<>(7);

        static {
            LEVEL_PRIORITIES.put(Level.FINEST, Log.VERBOSE);
            LEVEL_PRIORITIES.put(Level.FINER, Log.VERBOSE);
            LEVEL_PRIORITIES.put(Level.FINE, Log.VERBOSE);
            LEVEL_PRIORITIES.put(Level.CONFIG, Log.DEBUG);
            LEVEL_PRIORITIES.put(Level.INFO, Log.INFO);
            LEVEL_PRIORITIES.put(Level.WARNING, Log.WARN);
            LEVEL_PRIORITIES.put(Level.SEVERE, Log.ERROR);
        }

        @Override
        public void publish(LogRecord record) {
            if (!isLoggable(record)) {
                return;
            }

            // Levels outside the table, such as Level.ALL or custom levels, fall back to
            // Log.VERBOSE.
            final int priority = LEVEL_PRIORITIES.containsKey(record.getLevel())
                ? LEVEL_PRIORITIES.get(record.getLevel())
                : Log.VERBOSE;

            // The stack trace, when present, follows on the next line, and all of it goes out as
            // one logcat entry under the "WebModule" tag.
            String message = record.getMessage() + "\n";

            final Throwable thrown = record.getThrown();
            if (thrown != null) {
                message += Log.getStackTraceString(thrown);
            }

            Log.println(priority, "WebModule", message);
        }

        /**
         * Nothing needs flushing or releasing, since Log.println writes each record immediately.
         */
        @Override
        public void flush() {
        }

        @Override
        public void close() {
        }
    }
}
