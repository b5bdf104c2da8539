package com.lorrafen.ads.state2;

import com.lorrafen.ads.AdsManager;
import com.lorrafen.crosspromo.CrossPromoManager;
import com.lorrafen.rate.RateManager;

import io.reactivex.Observable;
import io.reactivex.subjects.BehaviorSubject;

/**
 * Merges readiness signals from ads, cross-promo and rating into one stream of 101/102 codes and
 * keeps the latest loaded flag.
 */
public class AdStateFlow implements AdState {

    private final AdsManager session;
    private final RateManager rate;

    private final Observable<Integer> state;
    private final BehaviorSubject<Boolean> stateSubject;

    public AdStateFlow(AdsManager session, CrossPromoManager crossPromo, RateManager rate) {
        this.session = session;
        this.rate = rate;

        // All sources are mapped to 101 (loaded) or 102 before merging
        state = Observable.merge(
                session
                        .observeReady()
                        .filter(AdStateFlow::isCrossPromoReady)
                        .map(AdStateFlow::mapCrossPromo),

                session
                        .observeEvents()
                        .filter(AdStateFlow::isInterReady)
                        .map(AdStateFlow::mapInter),

                crossPromo
                        .observeCrossPromoEvents()
                        .filter(AdStateFlow::isRewardReady)
                        .map(AdStateFlow::mapReward),

                rate.getEvents()
                        .filter(AdStateFlow::isRateReady)
                        .map(AdStateFlow::mapRate)
        ).share();

        // Starts as false, so subscribers get a value before any source reports.
        stateSubject = BehaviorSubject.createDefault(false);

        // Only code 101 counts as loaded; 102 turns the flag back to false.
        state.map(AdStateFlow::isLoaded)
                .distinctUntilChanged()
                .doOnNext(stateSubject::onNext)
                .subscribe();
    }

    /**
     * Passes only codes 2 and 5, so the mapper below never reaches its default branch.
     */
    private static boolean isCrossPromoReady(Integer state) throws Exception {
        return state == 2 || state == 5;
    }

    /**
     * 2 maps to 101 and 5 to 102; any other code throws, so this must stay in step with the filter
     * above.
     */
    private static Integer mapCrossPromo(Integer state) throws Exception {
        switch (state) {
            case 2:
                return 101;

            case 5:
                return 102;

            default:
                throw new IllegalStateException();
        }
    }

    private static boolean isInterReady(Integer state) throws Exception {
        return state == 2 || state == 5;
    }

    private static Integer mapInter(Integer state) throws Exception {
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
     * Reward codes already use 101/102 and pass through unchanged.
     */
    private static boolean isRewardReady(Integer state) throws Exception {
        return state == 101 || state == 102;
    }

    private static Integer mapReward(Integer state) throws Exception {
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
     * Rate codes 1 and 2 map to 101 and 102; the mapper below throws on anything else.
     */
    private static boolean isRateReady(Integer state) throws Exception {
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

    private static Boolean isLoaded(Integer state) throws Exception {
        return state == 101;
    }
}
