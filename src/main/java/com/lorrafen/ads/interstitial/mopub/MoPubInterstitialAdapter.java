/*
 * Wraps one MoPubInterstitial and tracks its load and show state through InterstitialState.
 * cache() builds a fresh MoPub object against a non-ad activity and loads it. MoPub's listener
 * callbacks are handed to the InterstitialCallbacks given at construction; failures are reported
 * to the tracker first. show() sends needed events and shows only a loaded object. A new ad unit
 * from updateAdUnit takes effect only when the adapter is idle, can load, or at the next cache;
 * setState destroys the MoPub object after failure or close, so the info getters then read from
 * null.
 */
package com.lorrafen.ads.interstitial.mopub;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.lorrafen.ads.AdActivities;
import com.lorrafen.ads.AdsLog;
import com.lorrafen.ads.LogCategory;
import com.lorrafen.ads.interstitial.InterstitialAnalyticsEvent;
import com.lorrafen.ads.interstitial.InterstitialState;
import com.lorrafen.lifecycle.LifecycleManager;
import com.lorrafen.lifecycle.activity.ActivityTracker;
import com.mopub.common.MoPub;
import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubInterstitial;
import com.mopub.network.ImpressionData;

import java.util.Map;

@SuppressWarnings("Duplicates")
class MoPubInterstitialAdapter extends InterstitialState implements MoPubInterstitial.InterstitialAdListener {

    private final InterstitialCallbacks callbacks;
    private ActivityTracker lifecycleProvider;
    private MoPubAnalyticsTracker tracker;

    private String adUnitId;
    /**
     * Ad unit waiting to replace adUnitId, held until swapAdUnit runs, either immediately in
     * updateAdUnit or at the next cache call.
     */
    private String pendingAdUnitId;
    /**
     * Comes from the controller's enabled flag; when true, the tracker sends oldUser copies of
     * impression and click events.
     */
    private boolean forceCache;

    private MoPubInterstitial mopubInterstitial;

    /**
     * Set on every load failure and not cleared on success, so show may report an older code.
     */
    private MoPubErrorCode lastErrorCode;

    MoPubInterstitialAdapter(ActivityTracker lifecycleProvider,
                             Context context,
                             InterstitialCallbacks callbacks,
                             int id) {
        super(id);
        tracker = new MoPubAnalyticsTracker(context, this);

        this.lifecycleProvider = lifecycleProvider;
        this.callbacks = callbacks;
    }

    protected MoPubAnalyticsTracker getTracker() {
        return tracker;
    }

    @Override
    protected InterstitialAnalyticsEvent getEvent() {
        return getTracker();
    }

    void updateAdUnit(boolean forceCache, String adUnit) {
        // A null or empty ad unit is ignored entirely: forceCache, the pending unit and the state
        // all stay unchanged.
        if (TextUtils.isEmpty(adUnit)) return;
        this.forceCache = forceCache;
        this.pendingAdUnitId = adUnit;
        // Swaps immediately when idle or when a load may start; otherwise the unit waits for
        // cache(). Either way a transition to STATE_INITIALIZED is attempted.
        if (state.get() == STATE_IDLE || canLoad()) {
            swapAdUnit();
        }
        transitionTo(STATE_INITIALIZED);
    }

    private void swapAdUnit() {
        if (pendingAdUnitId != null) {
            AdsLog.logInfo(LogCategory.INTER, getLogPrefix() + "swap AdUnits: " + adUnitId + "->" + pendingAdUnitId);
            adUnitId = pendingAdUnitId;
            pendingAdUnitId = null;
        }
    }

    @Override
    public void setState(int state) {
        super.setState(state);
        // Failed, errored and closed ads release their MoPub object; later info lookups pass null
        // to MoPubAdInfo.
        switch (state) {
            case STATE_LOAD_FAILED:
            case STATE_PLAYBACK_ERROR:
            case STATE_CLOSED:
                // destroy inactive interstitial
                if (mopubInterstitial != null) {
                    mopubInterstitial.destroy();
                    mopubInterstitial = null;
                }
                break;
        }
    }

    @Override
    public boolean cache(String keywords) {
        super.cache(keywords);
        AdsLog.logInfo(LogCategory.SDK, "Inter cache attempt with MoPub.canCollectPers... = %s", MoPub.canCollectPersonalInformation());

        // The MoPub object is created against this activity, so it must be created, started or
        // resumed and not finishing.
        final Activity activity = lifecycleProvider.findActivity(LifecycleManager.ACTIVITY_CREATED, LifecycleManager.ACTIVITY_STARTED, LifecycleManager.ACTIVITY_RESUMED);
        if (activity == null || activity.isFinishing()) {
            AdsLog.logInfo(LogCategory.INTER, "Cache attempt failed: no activity.");
            return false;
        }
        // Every attempt makes a new MoPub object: the old one is destroyed, the pending ad unit is
        // swapped in and the state is set to LOADING before load().
        if (AdActivities.isNotAdActivity(activity)) {
            if (mopubInterstitial != null) mopubInterstitial.destroy();
            swapAdUnit();
            setState(STATE_LOADING);
            mopubInterstitial = new MoPubInterstitial(activity, adUnitId);
            mopubInterstitial.setInterstitialAdListener(this);
            mopubInterstitial.setKeywords(keywords);
            mopubInterstitial.load();
            return true;
        } else {
            AdsLog.logInfo(LogCategory.INTER, "Cache attempt failed: no client activity.");
            return false;
        }
    }

    @Override
    public boolean show(String placement) {
        super.show(placement);
        // needed is sent on every show call; needed_cached is sent only when a loaded object
        // exists.
        getTracker().onNeeded();
        if (isLoaded() && mopubInterstitial != null) {
            getTracker().onNeededCached();

            boolean shown = mopubInterstitial.show();
            // A false from MoPub's show() becomes PLAYBACK_ERROR, which also destroys the object
            // through setState.
            if (shown) setState(STATE_SHOW_REQUESTED);
            else setState(STATE_PLAYBACK_ERROR);
            return shown;
        } else {
            getTracker().sendCounter(lastErrorCode != null ? lastErrorCode.name() : "other");
            return false;
        }
    }

    /**
     * The controller calls this on each return to foreground; the tracker decides whether a
     * miss-click is due.
     */
    void reportClosed() {
        getTracker().trackClose();
    }

    String getNetworkName() {
        return MoPubAdInfo.getNetworkName(mopubInterstitial);
    }

    String getCreativeId() {
        return MoPubAdInfo.getCreativeId(mopubInterstitial);
    }

    /**
     * Returns the ad unit name from getImpressionClickUrl, which the tracker reports as
     * clickTrackingUrl.
     */
    String getClickTrackingUrl() {
        return MoPubAdInfo.getImpressionClickUrl(mopubInterstitial);
    }

    Map<String, String> getExtras() {
        return MoPubAdInfo.getExtras(mopubInterstitial);
    }

    ImpressionData getImpressionData() {
        return MoPubAdInfo.getImpressionData(mopubInterstitial);
    }

    Bundle getExtrasBundle() {
        return MoPubAdInfo.getExtrasBundle(mopubInterstitial);
    }

    boolean isForceCache() {
        return forceCache;
    }

    MoPubInterstitial getInterstitial() {
        return mopubInterstitial;
    }

    // region --- MoPubInterstitial.InterstitialAdListener --- //
    @Override
    public void onInterstitialLoaded(MoPubInterstitial interstitial) {
        callbacks.onLoaded(this);
    }

    @Override
    public void onInterstitialFailed(MoPubInterstitial interstitial, MoPubErrorCode errorCode) {
        // Stored before the tracker and callbacks run, so a later show without a ready ad can
        // report it.
        lastErrorCode = errorCode;
        // EXPIRED goes to its own expiry event; every other code is reported as a load failure
        // under its enum name. Both cases then reach the callbacks.
        switch (errorCode) {
            case EXPIRED:
                getTracker().trackExpired();
                break;
            default:
                getTracker().onFailed(errorCode.name());
                break;
        }
        callbacks.onFailed(this, errorCode);
    }

    @Override
    public void onInterstitialShown(MoPubInterstitial interstitial) {
        callbacks.onShown(this);
    }

    @Override
    public void onInterstitialClicked(MoPubInterstitial interstitial) {
        callbacks.onClicked(this);
    }

    @Override
    public void onInterstitialDismissed(MoPubInterstitial interstitial) {
        callbacks.onDismissed(this);
    }
    //endregion
}
