/*
 * Stand-in for com.google.firebase.analytics.FirebaseAnalytics (firebase-analytics), which no
 * registry here serves. Only the members the project calls; logged events go to logcat.
 */
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

public class FirebaseAnalytics {

    private static FirebaseAnalytics instance;

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new FirebaseAnalytics();
        }
        return instance;
    }

    public void logEvent(String name, Bundle params) {
        Log.i("FirebaseAnalytics", "Event " + name + " " + params);
    }
}
