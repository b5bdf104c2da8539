/*
 * Stand-in for the Adjust SDK (com.adjust.sdk:adjust-android 4.x), which no registry here serves.
 * Only the members the project calls. The adid, which Adjust's servers hand out to an install,
 * is made here once per process; tracked events go to logcat.
 */
package com.adjust.sdk;

import android.util.Log;

import java.util.UUID;

public class Adjust {

    private static String adid;

    public static boolean isEnabled() {
        return true;
    }

    public static synchronized String getAdid() {
        if (adid == null) {
            adid = UUID.randomUUID().toString().replace("-", "");
        }
        return adid;
    }

    public static void trackEvent(AdjustEvent event) {
        Log.i("Adjust", "Event " + event.getEventToken() + " " + event.getCallbackParameters());
    }
}
