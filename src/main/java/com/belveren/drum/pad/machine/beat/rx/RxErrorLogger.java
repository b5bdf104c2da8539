package com.belveren.drum.pad.machine.beat.rx;

import com.crashlytics.android.Crashlytics;
import com.belveren.drum.pad.machine.beat.utils.DebugLog;

public class RxErrorLogger {
	private static final String TAG = "RX." + RxErrorLogger.class.getSimpleName();

	/**
	 * Logs an error raised inside an RX chain and reports it to Crashlytics.
	 */
	public static void logError(Throwable ex) {
		// A null message appears as "null" in the log line. The same throwable is also reported to
		// Crashlytics.
		DebugLog.errorWithThrowable(TAG, "Error during RX call: " + ex.getMessage(), ex);
		Crashlytics.logException(ex);
	}

}
