package com.lorrafen.abtest.logging;

import android.util.Log;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

/**
 * Logger class for AbTest module.
 */
public class AbTestLogger {

    /**
     * Logger AbTest module. Use {@link AbTestLogger#setLevel(Level)} for change logging level
     */
    private static final Logger logger;
    private static final LogcatHandler handler;

    static {
        logger = Logger.getLogger("com.lorrafen.abtest");
        // Parent handlers are off, so records reach only the logcat handler and are never printed
        // twice.
        logger.setUseParentHandlers(false);
        // The logger passes every level, so the handler's level alone decides what is printed.
        logger.setLevel(Level.ALL);

        handler = new LogcatHandler();
        // Off by default: nothing reaches logcat until setLevel is called.
        handler.setLevel(Level.OFF);

        LogManager.getLogManager().addLogger(logger);
        // Skips adding if this exact handler is already attached.
        addHandlerIfAbsent(logger, handler);
    }

    /**
     * Update minimal logging level for AbTest module loggers
     *
     * @param level new logging level
     */
    public static void setLevel(Level level) {
        handler.setLevel(level);
    }

    private static void log(Level level, String message) {
        logger.log(level, message);
    }

    private static void log(Level level, String message, Throwable throwable) {
        logger.log(level, message, throwable);
    }

    private static void log(Level level, String format, Object... args) {
        // Formatting uses Locale.ENGLISH so numbers look the same on every device, and it happens
        // even while the handler is off.
        log(level, String.format(Locale.ENGLISH, format, args));
    }

    /**
     * Logs at Level.CONFIG level
     *
     * @param message the message to log
     */
    public static void logConfig(String message) {
        log(Level.CONFIG, message);
    }

    /**
     * Logs at Level.CONFIG level
     *
     * @param message the message to log
     * @param args    the optional arguments
     */
    public static void logConfig(String message, Object... args) {
        // With no args the logConfig(String) overload is chosen, so a message containing % is then
        // printed as is.
        log(Level.CONFIG, message, args);
    }

    /**
     * Logs SEVERE level
     *
     * @param message   the error message
     * @param throwable the throwable to log
     */
    public static void logError(String message, Throwable throwable) {
        log(Level.SEVERE, message, throwable);
    }

    private static void addHandlerIfAbsent(Logger logger, Handler handler) {
        Handler[] handlers = logger.getHandlers();
        for (Handler h : handlers) {
            if (h.equals(handler)) {
                return;
            }
        }
        logger.addHandler(handler);
    }

    private static final class LogcatHandler extends Handler {

        private static final Map<Level, Integer> priorities;

        @Override
        public void publish(LogRecord record) {
            if (isLoggable(record)) {
                // Levels missing from the map, such as custom levels, fall back to VERBOSE.
                int priority = priorities.containsKey(record.getLevel())
                        ? priorities.get(record.getLevel())
                        : Log.VERBOSE;

                // The message is already formatted before logging; the newline separates it from
                // any stack trace.
                String message = record.getMessage() + "\n";
                Throwable throwable = record.getThrown();
                if (throwable != null) {
                    message += Log.getStackTraceString(throwable);
                }

                Log.println(priority, "AbTestModule", message);
            }
        }

        @Override
        public void flush() {
        }

        @Override
        public void close() {
        }

        static {
            // Seven entries, one for each standard level from FINEST to SEVERE.
            priorities = new HashMap<>(7);
            priorities.put(Level.FINEST, Log.VERBOSE);
            priorities.put(Level.FINER, Log.VERBOSE);
            priorities.put(Level.FINE, Log.VERBOSE);
            priorities.put(Level.CONFIG, Log.DEBUG);
            priorities.put(Level.INFO, Log.INFO);
            priorities.put(Level.WARNING, Log.WARN);
            priorities.put(Level.SEVERE, Log.ERROR);
        }
    }
}
