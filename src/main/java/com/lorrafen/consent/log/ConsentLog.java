/*
 * Routes the consent module's java.util.logging calls to Android logcat under one tag. The logger
 * accepts every level and skips parent handlers, so filtering happens only at the attached
 * LogcatHandler. That handler's level starts at OFF, so nothing reaches logcat until setLevel is
 * called. The formatted variants and logWarning build the message with String.format in the
 * English locale before logging.
 */
package com.lorrafen.consent.log;

import android.util.Log;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

public class ConsentLog {
	private static final Logger logger = Logger.getLogger("com.lorrafen.consent");
	private static final LogcatHandler handler = new LogcatHandler();

	static {
		// Without this, records would also be passed to the parent loggers' handlers.
		logger.setUseParentHandlers(false);
		logger.setLevel(Level.ALL);
		// Silent by default; setLevel lowers this threshold.
		handler.setLevel(Level.OFF);
		LogManager.getLogManager().addLogger(logger);
		attachHandler(logger, handler);
	}

	public static void setLevel(Level newLevel) {
		handler.setLevel(newLevel);
	}

	private static void logAtLevel(Level level, String message) {
		logger.log(level, message);
	}

	private static void logAtLevelWithThrowable(Level level, String message, Throwable e) {
		logger.log(level, message, e);
	}

	private static void logAtLevelFormatted(Level level, String message, Object... args) {
		// Formatting happens before the handler's level check, so it costs the same even while the
		// handler is OFF.
		logAtLevel(level, String.format(Locale.ENGLISH, message, args));
	}

	public static void logFine(String message) {
		logAtLevel(Level.FINE, message);
	}

	public static void logFineFormatted(String message, Object... args) {
		logAtLevelFormatted(Level.FINE, message, args);
	}

	public static void logConfig(String message) {
		logAtLevel(Level.CONFIG, message);
	}

	public static void logConfigFormatted(String message, Object... args) {
		logAtLevelFormatted(Level.CONFIG, message, args);
	}

	public static void logInfo(String message) {
		logAtLevel(Level.INFO, message);
	}

	public static void logInfoFormatted(String message, Object... args) {
		logAtLevelFormatted(Level.INFO, message, args);
	}

	public static void logWarning(String message, Object... args) {
		logAtLevelFormatted(Level.WARNING, message, args);
	}

	public static void logSevere(String message) {
		logAtLevel(Level.SEVERE, message);
	}

	public static void logSevereFormatted(String message, Object... args) {
		logAtLevelFormatted(Level.SEVERE, message, args);
	}

	public static void logSevereThrowable(String message, Throwable e) {
		logAtLevelWithThrowable(Level.SEVERE, message, e);
	}

	private static void attachHandler(Logger logger, Handler toAttach) {
		for (Handler h : logger.getHandlers()) {
			// Skips adding the same handler twice when the logger, which is shared by name,
			// already has it.
			if (h.equals(toAttach)) {
				return;
			}
		}
		logger.addHandler(toAttach);
	}

	private static final class LogcatHandler extends Handler {
		private static final String TAG = "ConsentModule";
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
			// isLoggable checks the handler's level, set through setLevel, and any filter.
			if (!isLoggable(record)) {
				return;
			}

			// FINEST, FINER and FINE share VERBOSE; levels missing from the map, such as ALL or
			// custom levels, also fall back to VERBOSE.
			int priority = levelPriorities.containsKey(record.getLevel())
				? levelPriorities.get(record.getLevel())
				: Log.VERBOSE;

			// getMessage is already the formatted text; it goes into a single println call
			// together with a trailing newline and then any stack trace.
			String batching = record.getMessage() + "\n";
			Throwable throwable = record.getThrown();

			if (throwable != null) {
				batching += Log.getStackTraceString(throwable);
			}

			Log.println(priority, TAG, batching);
		}

		@Override
		public void flush() {
			//NOOP
		}

		@Override
		public void close() {
			//NOOP
		}
	}
}
