package com.lorrafen.ads.interstitial;

import androidx.annotation.CheckResult;
import androidx.annotation.MainThread;
import androidx.annotation.NonNull;

import io.reactivex.Observable;

/**
 * Interstitial interface for client library.
 */
@MainThread
public interface InterstitialController {

    /**
     * Enables interstitial caching and showing.
     */
    void enableInterstitials();

    /**
     * Disables interstitial caching and cancels scheduled cache retries.
     */
    void disableInterstitials();

    /**
     * Observe interstitial readiness events.
     */
    @NonNull
    Observable<Integer> observeReady();

    /**
     * Show interstitial if one is available for the placement.
     *
     * @param placement Interstitial placement. Must be non null.
     * @return {@code true} if interstitial can be shown. {@code false} if cannot be shown immediately.
     */
    @CheckResult
    boolean show(@NonNull String placement);
}
