/*
 * Stand-in for Fabric Crashlytics (com.crashlytics.sdk.android:crashlytics), which no registry
 * here serves. A crash-report service is not rebuilt: what the project reports goes to logcat.
 */
package com.crashlytics.android;

import android.util.Log;

public class Crashlytics {

    private static final String TAG = "Crashlytics";

    private static volatile Crashlytics instance;

    /** The kit is made once, for {@code Fabric.with}; from then on it is the instance. */
    public Crashlytics() {
        instance = this;
    }

    /** Null until the kit exists. */
    public static Crashlytics getInstance() {
        return instance;
    }

    public static void log(int priority, String tag, String msg) {
        Log.println(Math.max(priority, Log.VERBOSE), tag, msg);
    }

    public static void log(String msg) {
        Log.d(TAG, msg);
    }

    public static void logException(Throwable throwable) {
        Log.e(TAG, "non-fatal", throwable);
    }

    public static void setUserIdentifier(String identifier) {
        Log.i(TAG, "user " + identifier);
    }
}
