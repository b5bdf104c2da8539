package com.belveren.drum.pad.machine.beat.target;

import android.util.Log;

/**
 * Debug log of the native-ad views.
 */
public final class AdLogger {

    private static final String TAG = "NativeAds";

    private AdLogger() {
    }

    public static void log(String message) {
        if (Log.isLoggable(TAG, Log.DEBUG)) {
            Log.d(TAG, message);
        }
    }
}
