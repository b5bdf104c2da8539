/*
 * Stand-in for the BidMachine SDK entry point (io.bidmachine.BidMachine of io.bidmachine:ads),
 * which no registry here serves. Start-up finishes at once (callback on the main thread); the
 * consent values are kept for the requests.
 */
package io.bidmachine;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class BidMachine {

    private static volatile boolean initialized;
    private static volatile boolean loggingEnabled;
    private static volatile String sellerId;
    private static volatile Boolean subjectToGDPR;
    private static volatile boolean consentGranted;
    private static volatile String consentString;

    public static boolean isInitialized() {
        return initialized;
    }

    public static void setLoggingEnabled(boolean enabled) {
        loggingEnabled = enabled;
    }

    public static void initialize(Context context, String sellerId, InitializationCallback callback) {
        BidMachine.sellerId = sellerId;
        initialized = true;
        if (callback != null) {
            new Handler(Looper.getMainLooper()).post(callback::onInitialized);
        }
    }

    public static void setSubjectToGDPR(Boolean subject) {
        subjectToGDPR = subject;
    }

    public static void setConsentConfig(boolean hasConsent, String consent) {
        consentGranted = hasConsent;
        consentString = consent;
    }
}
