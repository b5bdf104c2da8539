package com.belveren.drum.pad.machine.beat.utils;

import android.app.Activity;

import com.melvatia.log.AppLogger;
import com.belveren.drum.pad.machine.beat.DrumPadMachineApplication;
import com.belveren.drum.pad.machine.beat.MainActivityDPM;

import java.util.Date;
import java.util.Locale;

/**
 * Checks whether the library threshold time has passed and, if so, shows the library.
 */

public class LibraryThresholdChecker {
    private static final String tag = LibraryThresholdChecker.class.getSimpleName();

    /** Runs check. If library threshold expired, clears it and shows the library. */
    public static boolean showLibraryIfDue(Activity activity) {
        final long currentTimeMs = new Date().getTime();
        // With no stored threshold, the Long.MAX_VALUE default can never be exceeded, so the check
        // stays false.
        final long libraryThresholdMs = DrumPadMachineApplication.getPrefs().getLong(
                "prefs.library_threshold", Long.MAX_VALUE);
        AppLogger.INSTANCE.debug(tag, String.format(Locale.US, "Current time is %d; library threshold was set to %d",
                currentTimeMs, libraryThresholdMs));
        if (currentTimeMs > libraryThresholdMs) {
            AppLogger.INSTANCE.debug(tag, "Current time is greater than library threshold need to show library");
            DrumPadMachineApplication.getPrefs().edit().remove("prefs.library_threshold").apply();
            MainActivityDPM.launch(activity);
            return true;
        }
        return false;
    }
}
