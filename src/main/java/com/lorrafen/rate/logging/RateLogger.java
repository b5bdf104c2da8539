/*
 * Connects the rate module's java.util.logging logger to logcat under the "RateModule" tag. The
 * logger accepts every level, and all filtering happens in the single LogcatHandler. That handler
 * starts at Level.OFF, so nothing is printed until setLogLevel lowers its threshold. Debug methods
 * log at FINE and info methods at CONFIG, which the handler maps to logcat VERBOSE and DEBUG.
 */
package com.lorrafen.rate.logging;

import android.util.Log;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

public class RateLogger {

    private static final Logger logger = Logger.getLogger("com.lorrafen.rate");
    private static final LogcatHandler logcatHandler = new LogcatHandler();

    static {
        // With parent handlers turned off, records reach only the logcat handler, and root
        // handlers do not print them a second time.
        logger.setUseParentHandlers(false);
        logger.setLevel(Level.ALL);

        logcatHandler.setLevel(Level.OFF);

        LogManager manager = LogManager.getLogManager();
        manager.addLogger(logger);
        // attachHandler looks for an equal handler first, so the handler is attached only once.
        attachHandler(logger, logcatHandler);
    }

    public static void setLogLevel(Level level) {
        logcatHandler.setLevel(level);
    }

    private static void logRaw(Level level, String text) {
        logger.log(level, text);
    }

    private static void logFormatted(Level level, String format, Object... args) {
        // Formats with Locale.ENGLISH, so numbers such as the rateCount come out the same on every
        // device locale.
        logRaw(level, String.format(Locale.ENGLISH, format, args));
    }

    public static void logDebug(String text) {
        logRaw(Level.FINE, text);
    }

    public static void logDebugFormatted(String format, Object... args) {
        logFormatted(Level.FINE, format, args);
    }

    public static void logInfo(String text) {
        logRaw(Level.CONFIG, text);
    }

    public static void logInfoFormatted(String format, Object... args) {
        logFormatted(Level.CONFIG, format, args);
    }

    private static void attachHandler(Logger logger, Handler handler) {
        Handler[] handlers = logger.getHandlers();
        for (Handler h : handlers) {
            if (h.equals(handler)) {
                return;
            }
        }
        logger.addHandler(handler);
    }

    private static final class LogcatHandler extends Handler {

        /**
         * Maps java.util.logging levels to logcat priorities; FINEST, FINER and FINE all become
         * VERBOSE.
         */
        private static final Map<Level, Integer> levels = new HashMap<>(7);

        static {
            levels.put(Level.FINEST, Log.VERBOSE);
            levels.put(Level.FINER, Log.VERBOSE);
            levels.put(Level.FINE, Log.VERBOSE);
            levels.put(Level.CONFIG, Log.DEBUG);
            levels.put(Level.INFO, Log.INFO);
            levels.put(Level.WARNING, Log.WARN);
            levels.put(Level.SEVERE, Log.ERROR);
        }

        @Override
        public void publish(LogRecord logRecord) {
            if (!isLoggable(logRecord)) {
                return;
            }

            int level = Log.VERBOSE;
            // Levels missing from the map, such as ALL or a custom Level, fall back to VERBOSE.
            if (levels.containsKey(logRecord.getLevel())) {
                level = levels.get(logRecord.getLevel());
            }

            // The trailing newline keeps any stack trace on its own lines below the message.
            String message = logRecord.getMessage() + "\n";

            Throwable exception = logRecord.getThrown();
            if (exception != null) {
                message += Log.getStackTraceString(exception);
            }

            Log.println(level, "RateModule", message);
        }

        @Override
        public void flush() {

        }

        @Override
        public void close() {

        }
    }
}
