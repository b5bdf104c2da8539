/*
 * Stand-in for Fabric Crashlytics (com.crashlytics.sdk.android:crashlytics), which no registry
 * here serves. A crash-report service is not rebuilt: what the project reports goes to logcat.
 */
package com.crashlytics.android;

import android.util.Log;

public class Crashlytics {

    private static final Crashlytics INSTANCE = new Crashlytics();

    public static Crashlytics getInstance() {
        return INSTANCE;
    }

    public static void log(int priority, String tag, String msg) {
        Log.println(Math.max(priority, Log.VERBOSE), tag, msg);
    }

    public static void logException(Throwable throwable) {
        Log.println(Log.ERROR, "Crashlytics", Log.getStackTraceString(throwable));
    }
}
