/*
 * Routes the config module's java.util.logging calls to Android logcat under the tag ConfigModule.
 * One named logger accepts every level and hands records to a single LogcatHandler, which does the
 * filtering: it starts at Level.OFF, so nothing is printed until setLevel is called. The public
 * helpers map debug to FINE, config to CONFIG, info to INFO and error to SEVERE.
 */
package com.lorrafen.config.log;

import android.util.Log;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

public class ConfigLogger {

    private static final Logger logger = Logger.getLogger("com.lorrafen.config");
    private static final LogcatHandler logcatHandler = new LogcatHandler();

    static {
        // Keeps records away from the root logger's handlers, so output appears only through
        // LogcatHandler.
        logger.setUseParentHandlers(false);
        // The logger passes everything on; the handler level set by setLevel decides what gets
        // printed.
        logger.setLevel(Level.ALL);
        logcatHandler.setLevel(Level.OFF);

        LogManager.getLogManager().addLogger(logger);
        attachHandler(logger, logcatHandler);
    }

    /**
     * Example: setLevel(Level.CONFIG) prints CONFIG, INFO, WARNING and SEVERE records but drops
     * the FINE debug messages.
     */
    public static void setLevel(Level level) {
        logcatHandler.setLevel(level);
    }

    private static void logMessage(Level logLevel, String message) {
        logger.log(logLevel, message);
    }

    private static void logWithThrowable(Level logLevel, String message, Throwable throwable) {
        logger.log(logLevel, message, throwable);
    }

    private static void logFormatted(Level logLevel, String format, Object... args) {
        // Locale.ENGLISH keeps %d arguments such as retry delays in the same digits on every
        // device locale.
        String message = String.format(Locale.ENGLISH, format, args);
        logMessage(logLevel, message);
    }

    public static void logDebug(String message) {
        logMessage(Level.FINE, message);
    }

    public static void logDebugFormatted(String format, Object... args) {
        logFormatted(Level.FINE, format, args);
    }

    public static void logConfig(String message) {
        logMessage(Level.CONFIG, message);
    }

    public static void logConfigFormatted(String format, Object... args) {
        logFormatted(Level.CONFIG, format, args);
    }

    public static void logInfo(String message) {
        logMessage(Level.INFO, message);
    }

    public static void logError(String message) {
        logMessage(Level.SEVERE, message);
    }

    public static void logErrorFormatted(String format, Object... args) {
        logFormatted(Level.SEVERE, format, args);
    }

    public static void logErrorWithThrowable(String message, Throwable throwable) {
        logWithThrowable(Level.SEVERE, message, throwable);
    }

    private static void attachHandler(Logger logger, Handler handler) {
        // Returns early when this same handler is already attached, so it is never registered
        // twice.
        Handler[] logHandlers = logger.getHandlers();
        for (Handler handlerIt : logHandlers) {
            if (handlerIt.equals(handler)) {
                return;
            }
        }

        logger.addHandler(handler);
    }

    private static final class LogcatHandler extends Handler {

        private static final Map<Level, Integer> levelPriorities = new HashMap<>(7);

        static {
            levelPriorities.put(Level.FINEST, Log.VERBOSE);
            levelPriorities.put(Level.FINER, Log.VERBOSE);
            levelPriorities.put(Level.FINE, Log.VERBOSE);
            levelPriorities.put(Level.CONFIG, Log.DEBUG);
            levelPriorities.put(Level.INFO, Log.INFO);
            levelPriorities.put(Level.WARNING, Log.WARN);
            levelPriorities.put(Level.SEVERE, Log.ERROR);
        }

        @Override
        public void publish(LogRecord record) {
            // isLoggable checks the handler's own level, so while it is Level.OFF every record
            // stops here.
            if (!isLoggable(record)) {
                return;
            }

            int priority;
            // Levels outside the map, such as a custom level, fall back to VERBOSE.
            if (levelPriorities.containsKey(record.getLevel())) {
                priority = levelPriorities.get(record.getLevel());
            } else {
                priority = Log.VERBOSE;
            }

            // The stack trace of an attached throwable follows the message after a newline.
            String message = record.getMessage() + "\n";
            Throwable e = record.getThrown();
            if (e != null) {
                message += Log.getStackTraceString(e);
            }

            Log.println(priority, "ConfigModule", message);
        }

        /**
         * Nothing is buffered, so flush and close have no work to do.
         */
        @Override
        public void flush() {
        }

        @Override
        public void close() {
        }
    }
}
