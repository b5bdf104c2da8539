/*
 * Drives a single MoPub interstitial, id 1, inside the BaseInterstitial framework. Loading waits
 * for mediation SDK initialisation and for a valid non-ad activity, then caches with keywords that
 * include a header bid. A cache call that returns false schedules a fix after 2000 ms. The inner
 * CallbackForwarder turns MoPub callbacks into state transitions and numbered events on the base
 * class's stream. It resets backoff after a load, requests a delayed fix after a failure and
 * recaches after a close. Config changes push the ad unit and enabled flag to the adapter, and
 * returning to foreground lets the tracker check for miss-clicks.
 */
package com.lorrafen.ads.interstitial.mopub;

import android.app.Activity;
import android.content.Context;

import androidx.core.util.Pair;

import com.lorrafen.ads.AdActivities;
import com.lorrafen.ads.AdFormat;
import com.lorrafen.ads.AdsLog;
import com.lorrafen.ads.LogCategory;
import com.lorrafen.ads.hb.HeaderBidProvider;
import com.lorrafen.ads.interstitial.BaseInterstitial;
import com.lorrafen.ads.interstitial.InterstitialState;
import com.lorrafen.ads.interstitial.config.InterstitialConfig;
import com.lorrafen.ads.mediation.AdsSdkInitializer;
import com.lorrafen.lifecycle.LifecycleManager;
import com.mopub.mobileads.MoPubErrorCode;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.Observable;
import io.reactivex.Single;

public class MoPubInterstitialController extends BaseInterstitial<MoPubInterstitialAdapter> {

    private final AdsSdkInitializer configProvider;

    private MoPubInterstitialAdapter mopubAd;
    private HeaderBidProvider placementProvider;

    public MoPubInterstitialController(Context context,
                                       AdsSdkInitializer configProvider,
                                       LifecycleManager lifecycleManager,
                                       HeaderBidProvider placementProvider) {
        this.configProvider = configProvider;
        this.placementProvider = placementProvider;
        // The only adapter, created with interstitial id 1, which fixByType compares against.
        mopubAd = new MoPubInterstitialAdapter(lifecycleManager.getActivityTracker(), context, new CallbackForwarder(), 1);
    }

    @Override
    protected void initialize(InterstitialConfig config) {
        // onMediatorInitialized runs on the main thread, and only after initialisation completes.
        configProvider.getInitialization()
                .observeOn(AndroidSchedulers.mainThread())
                .doOnComplete(() -> onMediatorInitialized())
                .subscribe();
    }

    @Override
    protected void onConfigChanged(InterstitialConfig config, boolean enabled) {
        super.onConfigChanged(config, enabled);
        // The enabled flag also serves as the adapter's force-cache flag, which triggers the
        // oldUser event copies.
        mopubAd.updateAdUnit(enabled, config.getAdUnit());
    }

    @Override
    protected Observable<MoPubInterstitialAdapter> getStates() {
        // One adapter only, so every state stream here emits exactly one element.
        return Observable.just(mopubAd);
    }

    @Override
    public void onForeground() {
        super.onForeground();
        // Each return to foreground asks the adapter whether a recent click should be reported as
        // a miss-click.
        getStates()
                .doOnNext(MoPubInterstitialAdapter::reportClosed)
                .subscribe();
    }

    private Single<Activity> observeValidActivity() {
        // Takes the first created, started or resumed activity that is not an ad activity and not
        // finishing. singleOrError fails if the stream ends with none, and that error is logged.
        return LifecycleManager.getInstance()
                .observeActivities(LifecycleManager.ACTIVITY_CREATED, LifecycleManager.ACTIVITY_STARTED, LifecycleManager.ACTIVITY_RESUMED)
                .filter(AdActivities::isNotAdActivity)
                .filter(activity -> !activity.isFinishing())
                .take(1L)
                .singleOrError()
                .doOnError(e -> AdsLog.logError(LogCategory.INTER, "Error on observeValidActivity", e));
    }

    @Override
    protected void fixState(MoPubInterstitialAdapter state, int newState) {
        super.fixState(state, newState);
        // Replays the matching MoPub callback for a forced state: 100 and 102 act as a dismiss,
        // and 101 acts as a shown.
        switch (newState) {
            case 100:
            case 102:
                state.onInterstitialDismissed(state.getInterstitial());
                break;
            case 101:
                state.onInterstitialShown(state.getInterstitial());
                break;
        }
    }

    @Override
    protected void cacheReady() {
        // Waits for a valid activity, then caches each adapter that can load with a header bid.
        // Any adapter whose cache() returned false gets a fix scheduled for its id after 2000 ms.
        observeValidActivity()
                .ignoreElement()
                .andThen(getStates())
                .filter(InterstitialState::canLoad)
                .map(s -> new Pair<>(s.getInterstitialId(), cacheWithHeaderBid(s)))
                .filter(pair -> !pair.second)
                .doOnNext(pair -> scheduleFix(2000L, pair.first))
                .subscribe();
    }

    @Override
    protected void fixByType(int type) {
        // Same as cacheReady, but limited to the adapter whose id equals type; for example, type 1
        // matches the single adapter.
        observeValidActivity()
                .ignoreElement()
                .andThen(getStates())
                .filter(s -> s.canLoad() && s.getInterstitialId() == type)
                .map(s -> new Pair<>(s.getInterstitialId(), cacheWithHeaderBid(s)))
                .filter(pair -> !pair.second)
                .doOnNext(pair -> scheduleFix(2000L, pair.first))
                .subscribe();
    }

    private boolean cacheWithHeaderBid(MoPubInterstitialAdapter s) {
        // The header bid is added to the initializer's tag builder, and the built string is passed
        // to cache() as its keywords.
        String bid = placementProvider.getBid(AdFormat.INTERSTITIAL);
        return s.cache(configProvider.newTagBuilder()
                .add(bid)
                .build());
    }

    private class CallbackForwarder extends InterstitialCallbacks {
        @Override
        public void onLoaded(MoPubInterstitialAdapter ad) {
            super.onLoaded(ad);
            AdsLog.logVerbose(LogCategory.INTER, "[CALLBACK] onInterstitialLoaded");
            // A rejected transition drops the callback, so no event, backoff reset or retry
            // follows it.
            if(!ad.transitionTo(InterstitialState.STATE_LOADED)) return;
            backoff.reset();
            // A successful load resets backoff and emits event 1.
            events.onNext(1);
        }

        @Override
        public void onFailed(MoPubInterstitialAdapter ad, MoPubErrorCode errorCode) {
            super.onFailed(ad, errorCode);
            AdsLog.logVerbose(LogCategory.INTER, "[CALLBACK] onInterstitialFailed: " + errorCode);
            if(!ad.transitionTo(InterstitialState.STATE_LOAD_FAILED)) return;
            // After a failed load, a delayed fix is requested for this adapter's id.
            fixAfterDelay(ad.getInterstitialId());
        }

        @Override
        public void onShown(MoPubInterstitialAdapter ad) {
            super.onShown(ad);
            AdsLog.logVerbose(LogCategory.INTER, "[CALLBACK] onInterstitialShown");
            if(!ad.transitionTo(InterstitialState.STATE_PLAYING)) return;
            // Once the ad is on screen, any pending cache task is cancelled before event 2 is
            // emitted.
            cancelCacheTask();
            events.onNext(2);
        }

        @Override
        public void onClicked(MoPubInterstitialAdapter ad) {
            super.onClicked(ad);
            AdsLog.logVerbose(LogCategory.INTER, "[CALLBACK] onInterstitialClicked");
            if(!ad.transitionTo(InterstitialState.STATE_CLICKED)) return;
            // An accepted click emits event 3.
            events.onNext(3);
        }

        @Override
        public void onDismissed(MoPubInterstitialAdapter ad) {
            super.onDismissed(ad);
            AdsLog.logVerbose(LogCategory.INTER, "[CALLBACK] onInterstitialDismissed");
            if(!ad.transitionTo(InterstitialState.STATE_CLOSED)) return;
            // A close emits event 5, then asks for a recache of this id if the controller is
            // ready.
            events.onNext(5);
            fixIfReady(ad.getInterstitialId());
        }
    }
}
