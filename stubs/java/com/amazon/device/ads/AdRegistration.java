/*
 * Stand-in for Amazon Publisher Services start-up (com.amazon.device.ads.AdRegistration of
 * com.amazon.android:aps-sdk), which no registry here serves.
 */
package com.amazon.device.ads;

import android.content.Context;

public class AdRegistration {

    private static volatile AdRegistration instance;
    private static volatile MRAIDPolicy mraidPolicy;
    private static volatile boolean loggingEnabled;
    private static volatile boolean testMode;

    private final String appKey;

    private AdRegistration(String appKey) {
        this.appKey = appKey;
    }

    public static AdRegistration getInstance(String appKey, Context context) {
        synchronized (AdRegistration.class) {
            if (instance == null || !instance.appKey.equals(appKey)) {
                instance = new AdRegistration(appKey);
            }
            return instance;
        }
    }

    public static boolean isInitialized() {
        return instance != null;
    }

    public static void setMRAIDPolicy(MRAIDPolicy policy) {
        mraidPolicy = policy;
    }

    /**
     * This stub only stores the flag, and nothing here reads it, whereas the real SDK turns its
     * own logging on or off.
     */
    public static void enableLogging(boolean enabled) {
        loggingEnabled = enabled;
    }

    public static void enableTesting(boolean enabled) {
        testMode = enabled;
    }
}
