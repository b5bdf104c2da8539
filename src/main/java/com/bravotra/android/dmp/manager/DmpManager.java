package com.bravotra.android.dmp.manager;

import android.content.Context;

import com.bravotra.android.core.AdvertisingIdHelper;
import com.bravotra.android.core.PreferenceStore;
import com.bravotra.android.core.location.LocationService;

/**
 * The audience data collection (DMP): while enabled and allowed by the reporting switch, the
 * device's passive location fixes are gathered into the LocationService buffer.
 */
public class DmpManager {

    public static void setEnabled(Context context, boolean enabled) {
        PreferenceStore.getInstance(context).putBoolean("dmp_enabled", enabled);
        if (enabled) {
            start(context);
        } else {
            stop(context);
        }
    }

    /** Stops collecting and starts again if the DMP is enabled. */
    public static void restart(Context context) {
        stop(context);
        if (PreferenceStore.getInstance(context).getBoolean("dmp_enabled", false)) {
            start(context);
        }
    }

    public static void stop(Context context) {
        LocationService.getInstance().stopUpdates();
    }

    private static void start(Context context) {
        if (AdvertisingIdHelper.getInstance(context).isReportDmpEvents(context)) {
            LocationService.getInstance().requestUpdates(context);
        }
    }
}
