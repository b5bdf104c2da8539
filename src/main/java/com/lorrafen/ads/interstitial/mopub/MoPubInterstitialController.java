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
import io.reactivex.p;
import io.reactivex.v;

/**
 * Drives a single MoPubInterstitialAdapter with id 1. It turns the adapter's SDK callbacks into
 * state transitions and events.
 */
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
        mopubAd = new MoPubInterstitialAdapter(lifecycleManager.getActivityTracker(), context, new CallbackForwarder(), 1);
    }

    @Override
    protected void initialize(InterstitialConfig config) {
        configProvider.getInitialization()
                .a(AndroidSchedulers.mainThread())
                .b(() -> onInitialized())
                .e();
    }

    @Override
    protected void onConfigChanged(InterstitialConfig config, boolean enabled) {
        super.onConfigChanged(config, enabled);
        // The enabled flag becomes the adapter's forceCache, which makes the tracker send the
        // extra _oldUser impression and click events.
        mopubAd.updateAdUnit(enabled, config.getAdUnit());
    }

    @Override
    protected p<MoPubInterstitialAdapter> getStates() {
        return p.b(mopubAd);
    }

    @Override
    public void onAdShown() {
        super.onAdShown();
        getStates()
                .b(MoPubInterstitialAdapter::reportClosed)
                .n();
    }

    /**
     * Matches only an activity in state 100, 101 or 102 that is not an ad activity and is not
     * finishing, the same conditions cache() checks. Errors are logged.
     */
    private v<Activity> observeValidActivity() {
        return LifecycleManager.getInstance()
                .observeActivities(100, 101, 102)
                .a(AdActivities::isNotAdActivity)
                .a(activity -> !activity.isFinishing())
                .e(1L)
                .m()
                .c(e -> AdsLog.logError(LogCategory.INTER, "Error on observeValidActivity", e));
    }

    @Override
    protected void fixState(MoPubInterstitialAdapter state, int newState) {
        super.fixState(state, newState);
        switch (newState) {
            // States 100 and 102 replay a dismissal and 101 replays a shown ad. The adapter's
            // current instance is passed, and it may be null.
            case 100:
            case 102:
                state.onInterstitialDismissed(state.getInterstitial());
                break;
            case 101:
                state.onInterstitialShown(state.getInterstitial());
                break;
        }
    }

    /**
     * If cache() returns false (no usable activity), another attempt for that interstitial id is
     * scheduled after 2000 ms. If it returns true, the SDK callbacks take over.
     */
    @Override
    protected void cacheReady() {
        observeValidActivity()
                .e()
                .a(getStates())
                .a(InterstitialState::canLoad)
                .g(s -> new Pair<>(s.getInterstitialId(), cacheWithHeaderBid(s)))
                .a(pair -> !pair.second)
                .b(pair -> scheduleFix(2000L, pair.first))
                .n();
    }

    /**
     * Same as cacheReady, but only for the adapter whose interstitial id equals type.
     */
    @Override
    protected void fixByType(int type) {
        observeValidActivity()
                .e()
                .a(getStates())
                .a(s -> s.canLoad() && s.getInterstitialId() == type)
                .g(s -> new Pair<>(s.getInterstitialId(), cacheWithHeaderBid(s)))
                .a(pair -> !pair.second)
                .b(pair -> scheduleFix(2000L, pair.first))
                .n();
    }

    /**
     * The current interstitial header bid is added to the keyword tags sent with the load.
     */
    private boolean cacheWithHeaderBid(MoPubInterstitialAdapter s) {
        String bid = placementProvider.getBid(AdFormat.INTERSTITIAL);
        return s.cache(configProvider.newTagBuilder()
                .add(bid)
                .build());
    }

    /**
     * Each callback acts only if the adapter accepts the transition. A refused transition drops
     * the call, so repeated or out-of-order SDK calls produce no extra events.
     */
    private class CallbackForwarder extends InterstitialCallbacks {
        @Override
        public void onLoaded(MoPubInterstitialAdapter ad) {
            super.onLoaded(ad);
            AdsLog.logVerbose(LogCategory.INTER, "[CALLBACK] onInterstitialLoaded");
            if(!ad.transitionTo(3)) return;
            loader.onLoaded();
            events.a_(1);
        }

        @Override
        public void onFailed(MoPubInterstitialAdapter ad, MoPubErrorCode errorCode) {
            super.onFailed(ad, errorCode);
            AdsLog.logVerbose(LogCategory.INTER, "[CALLBACK] onInterstitialFailed: " + errorCode);
            if(!ad.transitionTo(4)) return;
            // A failed load schedules a delayed retry for the same interstitial id.
            fixAfterDelay(ad.getInterstitialId());
        }

        @Override
        public void onShown(MoPubInterstitialAdapter ad) {
            super.onShown(ad);
            AdsLog.logVerbose(LogCategory.INTER, "[CALLBACK] onInterstitialShown");
            if(!ad.transitionTo(6)) return;
            // Pending cache work is cancelled while the ad is on screen. Caching for this id is
            // restarted from onDismissed.
            cancelCacheTask();
            events.a_(2);
        }

        @Override
        public void onClicked(MoPubInterstitialAdapter ad) {
            super.onClicked(ad);
            AdsLog.logVerbose(LogCategory.INTER, "[CALLBACK] onInterstitialClicked");
            if(!ad.transitionTo(8)) return;
            events.a_(3);
        }

        @Override
        public void onDismissed(MoPubInterstitialAdapter ad) {
            super.onDismissed(ad);
            AdsLog.logVerbose(LogCategory.INTER, "[CALLBACK] onInterstitialDismissed");
            if(!ad.transitionTo(9)) return;
            events.a_(5);
            fixIfReady(ad.getInterstitialId());
        }
    }
}
