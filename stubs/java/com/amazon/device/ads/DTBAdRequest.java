/*
 * Stand-in for an Amazon Publisher Services bid request (com.amazon.device.ads.DTBAdRequest of
 * com.amazon.android:aps-sdk), which no registry here serves. loadAd bids on every slot asked;
 * it fails when AdRegistration was not started or when system property "amazon.standin.error"
 * holds the failure message. The callback arrives on the main thread.
 */
package com.amazon.device.ads;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

public class DTBAdRequest {

    private final List<DTBAdSize> sizes = new ArrayList<>();

    public DTBAdRequest() {
    }

    public void setSizes(DTBAdSize... sizes) {
        this.sizes.clear();
        this.sizes.addAll(Arrays.asList(sizes));
    }

    public void loadAd(final DTBAdCallback callback) {
        final List<DTBAdSize> asked = new ArrayList<>(sizes);
        new Handler(Looper.getMainLooper()).post(() -> {
            String error = System.getProperty("amazon.standin.error");
            if (!AdRegistration.isInitialized()) {
                callback.onFailure(new AdError("AdRegistration is not initialized"));
            } else if (error != null && !error.isEmpty()) {
                callback.onFailure(new AdError(error));
            } else if (asked.isEmpty()) {
                callback.onFailure(new AdError("No ad sizes requested"));
            } else {
                callback.onSuccess(new DTBAdResponse(asked, UUID.randomUUID().toString()));
            }
        });
    }
}
