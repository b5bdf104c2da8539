package com.lorrafen.crosspromo.logging;

import android.util.Log;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

public class CrossPromoLogger {
    private static final Logger logger = Logger.getLogger("com.lorrafen.crosspromo");
    private static final LogcatHandler logcatHandler = new LogcatHandler();

    /**
     * Configure the logger and attach the Logcat handler, which is off by default
     */
    static {
        // Without this the record would also go to parent handlers and could be printed twice.
        logger.setUseParentHandlers(false);
        // The logger passes every level; the Logcat handler's level is the only filter.
        logger.setLevel(Level.ALL);
        // Logging stays silent until setLevel is called with a level other than OFF.
        logcatHandler.setLevel(Level.OFF);
        LogManager.getLogManager().addLogger(logger);

        attachHandler(logger, logcatHandler);
    }

    /**
     * Set log level
     * @param level log level
     */
    public static void setLevel(Level level) {
        // Changes only the handler's threshold; e.g. Level.INFO lets INFO and SEVERE through and
        // drops FINE and CONFIG.
        logcatHandler.setLevel(level);
    }

    /**
     * Logs message with selected level
     *
     * @param level   the level
     * @param message log message
     */
    private static void log(Level level, String message) {
        logger.log(level, message);
    }

    /**
     * Logs message with selected level and throwable
     *
     * @param level   the level
     * @param message log message
     * @param e a throwable
     */
    private static void log(Level level, String message, Throwable e) {
        logger.log(level, message, e);
    }

    /**
     * Logs message with selected level
     *
     * @param level   the level
     * @param message log message
     * @param args    arguments for log formatting
     */
    private static void log(Level level, String message, Object... args) {
        // Locale.ENGLISH keeps formatted numbers independent of the device locale.
        log(level, String.format(Locale.ENGLISH, message, args));
    }

    public static void logFine(String message) {
        // Resolves to the two-argument overload, so a '%' in the message is printed as is and
        // never formatted.
        log(Level.FINE, message);
    }

    public static void logFine(String message, Object... args) {
        log(Level.FINE, message, args);
    }

    public static void logConfig(String message) {
        log(Level.CONFIG, message);
    }

    public static void logConfig(String message, Object... args) {
        log(Level.CONFIG, message, args);
    }

    public static void logInfo(String message) {
        log(Level.INFO, message);
    }

    public static void logInfo(String message, Object... args) {
        log(Level.INFO, message, args);
    }

    public static void logSevere(String message) {
        log(Level.SEVERE, message);
    }

    public static void logSevere(String message, Object... args) {
        log(Level.SEVERE, message, args);
    }

    public static void logError(String message, Throwable error) {
        // The Throwable overload is chosen over the varargs one, so the stack trace is printed
        // rather than used as a format argument.
        log(Level.SEVERE, message, error);
    }

    /**
     * Adds the specified handler to the logger
     *
     * @param logger  the logger
     * @param handler the handler
     */
    private static void attachHandler(Logger logger, Handler handler) {
        // Handler does not override equals here, so this check compares identity and only stops
        // the same instance being added twice.
        Handler[] handlers = logger.getHandlers();
        for (Handler current : handlers) {
            if (current.equals(handler)) {
                return;
            }
        }
        logger.addHandler(handler);
    }

    /**
     * Print all logs to Logcat
     */
    private static final class LogcatHandler extends Handler {
        /**
         * Maps java.util.logging levels to Logcat priorities; the three finest levels all become
         * VERBOSE.
         */
        private static final Map<Level, Integer> priorities = new HashMap<Level, Integer>(7);
        static {
            priorities.put(Level.FINEST, Log.VERBOSE);
            priorities.put(Level.FINER, Log.VERBOSE);
            priorities.put(Level.FINE, Log.VERBOSE);
            priorities.put(Level.CONFIG, Log.DEBUG);
            priorities.put(Level.INFO, Log.INFO);
            priorities.put(Level.WARNING, Log.WARN);
            priorities.put(Level.SEVERE, Log.ERROR);
        }

        @Override
        public void close() {
            // Not needed
        }

        @Override
        public void flush() {
            // Not needed
        }

        @Override
        public void publish(LogRecord logRecord) {
            // Applies the level set through setLevel; with the default OFF every record stops
            // here.
            if (!isLoggable(logRecord)) {
                return;
            }

            // Levels outside the map, such as ALL or custom levels, fall back to VERBOSE.
            int priority = priorities.containsKey(logRecord.getLevel()) ? priorities.get(logRecord.getLevel()) : Log.VERBOSE;
            String message = logRecord.getMessage() + "\n";
            Throwable throwable = logRecord.getThrown();
            if(throwable != null) {
                // The stack trace follows the message on a new line within a single Logcat entry.
                message += Log.getStackTraceString(throwable);
            }
            Log.println(priority, "CrossPromoModule", message);
        }
    }
}
