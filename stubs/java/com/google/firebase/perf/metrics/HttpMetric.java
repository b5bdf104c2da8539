/*
 * Stand-in for Firebase Performance Monitoring (com.google.firebase:firebase-perf), which no registry
 * here serves. Measurements are not uploaded anywhere: a finished one is written to logcat.
 */
package com.google.firebase.perf.metrics;

import android.os.SystemClock;
import android.util.Log;

/**
 * One network request: its time from start() to stop(), response code and payload size.
 */
public class HttpMetric {
    private final String url;
    private final String httpMethod;
    private long startTime = -1;
    private int responseCode;
    private long payloadSize = -1;

    public HttpMetric(String url, String httpMethod) {
        this.url = url;
        this.httpMethod = httpMethod;
    }

    public void start() {
        startTime = SystemClock.elapsedRealtime();
    }

    public void setHttpResponseCode(int responseCode) {
        this.responseCode = responseCode;
    }

    public void setResponsePayloadSize(long bytes) {
        this.payloadSize = bytes;
    }

    public void stop() {
        if (startTime < 0) {
            return;
        }
        Log.d("FirebasePerformance", String.format("%s %s: %d, %d bytes in %d ms", httpMethod, url, responseCode,
                payloadSize, SystemClock.elapsedRealtime() - startTime));
        startTime = -1;
    }
}
