/*
 * Tracks whether any full-screen item is showing by merging interstitial readiness, rewarded ad
 * events, cross-promo events and rating events. Each source is filtered to its two relevant codes
 * and translated to 101 or 102, and the merged, shared stream is reduced in the constructor to a
 * boolean held in a BehaviorSubject.
 */
package com.lorrafen.ads.state2;

import com.lorrafen.ads.AdsManager;
import com.lorrafen.crosspromo.CrossPromoManager;
import com.lorrafen.rate.RateManager;

import io.reactivex.Observable;
import io.reactivex.subjects.BehaviorSubject;

/**
 * Merges readiness signals from ads, cross-promo and rating into one stream of 101/102 codes and
 * keeps the latest showing flag.
 */
public class AdStateFlow implements AdState {

    private final AdsManager ads;
    private final RateManager rate;

    /**
     * Shared merged stream of 101/102 codes; the constructor's own subscription is what starts all
     * four sources.
     */
    private final Observable<Integer> state;
    private final BehaviorSubject<Boolean> stateSubject;

    public AdStateFlow(AdsManager ads, CrossPromoManager crossPromo, RateManager rate) {
        this.ads = ads;
        this.rate = rate;

        // All sources are mapped to 101 (showing) or 102 before merging
        state = Observable.merge(
                ads
                        .observeReady()
                        .filter(AdStateFlow::isInterstitialEvent)
                        .map(AdStateFlow::mapInterstitial),

                ads
                        .observeEvents()
                        .filter(AdStateFlow::isRewardedEvent)
                        .map(AdStateFlow::mapRewarded),

                crossPromo
                        .observeCrossPromoEvents()
                        .filter(AdStateFlow::isCrossPromoEvent)
                        .map(AdStateFlow::mapCrossPromo),

                rate.getEvents()
                        .filter(AdStateFlow::isRateEvent)
                        .map(AdStateFlow::mapRate)
        ).share();

        // Starts false, so the flag reads not showing until a source reports 101;
        // distinctUntilChanged below drops repeats, e.g. codes 101, 101, 102 from different
        // sources give true then false.
        stateSubject = BehaviorSubject.createDefault(false);

        // Only code 101 counts as showing; 102 turns the flag back to false.
        state.map(AdStateFlow::isShowing)
                .distinctUntilChanged()
                .doOnNext(stateSubject::onNext)
                .subscribe();
    }

    /**
     * Interstitial codes 2 and 5 from observeReady are the only ones kept; 2 maps to 101 and 5 to
     * 102.
     */
    private static boolean isInterstitialEvent(Integer state) throws Exception {
        return state == 2 || state == 5;
    }

    /**
     * Only reached after isInterstitialEvent, so the default branch does not run from this stream.
     */
    private static Integer mapInterstitial(Integer state) throws Exception {
        switch (state) {
            case 2:
                return 101;

            case 5:
                return 102;

            default:
                throw new IllegalStateException();
        }
    }

    /**
     * Same codes for rewarded events: 2 becomes 101, 5 becomes 102.
     */
    private static boolean isRewardedEvent(Integer state) throws Exception {
        return state == 2 || state == 5;
    }

    private static Integer mapRewarded(Integer state) throws Exception {
        switch (state) {
            case 2:
                return 101;

            case 5:
                return 102;

            default:
                throw new IllegalStateException();
        }
    }

    /**
     * Cross-promo codes already use 101/102 and pass through unchanged.
     */
    private static boolean isCrossPromoEvent(Integer state) throws Exception {
        return state == 101 || state == 102;
    }

    /**
     * Identity mapping of the two accepted codes; anything else would throw.
     */
    private static Integer mapCrossPromo(Integer state) throws Exception {
        switch (state) {
            case 101:
                return 101;

            case 102:
                return 102;

            default:
                throw new IllegalStateException();
        }
    }

    /**
     * Rating code 1 maps to 101 (showing) and 2 to 102.
     */
    private static boolean isRateEvent(Integer state) throws Exception {
        return state == 1 || state == 2;
    }

    private static Integer mapRate(Integer state) throws Exception {
        switch (state) {
            case 1:
                return 101;

            case 2:
                return 102;

            default:
                throw new IllegalStateException();
        }
    }

    /**
     * Any code other than 101, which after the filters means 102, yields false.
     */
    private static Boolean isShowing(Integer state) throws Exception {
        return state == 101;
    }
}
