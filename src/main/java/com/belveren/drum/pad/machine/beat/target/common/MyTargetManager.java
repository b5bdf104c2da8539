package com.belveren.drum.pad.machine.beat.target.common;

import android.content.Context;

/**
 * Start of the relocated native-ad SDK under target/: it keeps the application context the
 * ads module hands it when the ads start (AdsInitializer.initCore), before consent is asked.
 */
public final class MyTargetManager {

    private static volatile Context appContext;

    private MyTargetManager() {
    }

    public static void initSdk(Context context) {
        appContext = context.getApplicationContext();
    }
}
