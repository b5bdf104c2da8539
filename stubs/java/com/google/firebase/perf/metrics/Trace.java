/*
 * Stand-in for Firebase Performance Monitoring (com.google.firebase:firebase-perf), which no registry
 * here serves. Measurements are not uploaded anywhere: a finished one is written to logcat.
 */
package com.google.firebase.perf.metrics;

import android.os.SystemClock;
import android.util.Log;

/**
 * A named span of time from start() to stop().
 */
public class Trace {
    private final String name;
    private long startTime = -1;

    public Trace(String name) {
        this.name = name;
    }

    public void start() {
        startTime = SystemClock.elapsedRealtime();
    }

    public void stop() {
        if (startTime < 0) {
            return;
        }
        Log.d("FirebasePerformance", String.format("Trace %s: %d ms", name, SystemClock.elapsedRealtime() - startTime));
        startTime = -1;
    }
}
