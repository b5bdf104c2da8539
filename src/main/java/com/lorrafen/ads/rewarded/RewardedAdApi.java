package com.lorrafen.ads.rewarded;

import io.reactivex.Observable;

/**
 * Public rewarded ad surface: cache check, show, a local on/off switch and events.
 */
public interface RewardedAdApi {

    boolean isCached();

    boolean showAd(String placement);

    void enable();

    void disable();

    /**
     * {@link Observable} of rewarded events; emits 1 first if an ad is cached.
     */
    Observable<Integer> observeEvents();
}
