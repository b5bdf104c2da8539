/*
 * Stand-in for Amazon Publisher Services (com.amazon.device.ads.AdError of
 * com.amazon.android:aps-sdk), which no registry here serves.
 */
package com.amazon.device.ads;

public class AdError {

    private final String message;

    AdError(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
