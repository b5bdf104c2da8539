/*
 * Holds one MoPub rewarded ad slot, built on RewardedAdState, with an active ad unit ID and a
 * pending one from the latest config. The pending ID replaces the active one only when the unit is
 * idle or able to load, so a loading or showing ad keeps the ID it started with. cacheAd asks
 * MoPub to load the active ID and showAd shows it. The network, creative, URL, extras and
 * impression getters all look up values by the active ID through AdapterNetworks, and the unit
 * owns the analytics tracker that reports on it.
 */
package com.lorrafen.ads.rewarded.adapters;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.lorrafen.ads.AdsLog;
import com.lorrafen.ads.LogCategory;
import com.lorrafen.ads.rewarded.RewardedAdState;
import com.lorrafen.ads.rewarded.RewardedAnalytics;
import com.mopub.common.MoPub;
import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubRewardedVideoManager;
import com.mopub.mobileads.MoPubRewardedVideos;
import com.mopub.network.ImpressionData;

import java.util.Map;

final class MoPubRewardedUnit extends RewardedAdState {
    private MoPubRewardedAnalytics tracker;
    private boolean mHighPriority;
    private String mAdUnitId;
    /**
     * Set by loadAdUnit and cleared to null once swapAdUnits moves it into mAdUnitId.
     */
    private String mPendingUnitId;

    @Override
    protected RewardedAnalytics getAnalytics() {
        return getTracker();
    }

    MoPubRewardedUnit(Context context, int adId) {
        super(adId);
        tracker = new MoPubRewardedAnalytics(context, this);
    }

    protected MoPubRewardedAnalytics getTracker() {
        return tracker;
    }

    /**
     * Returns false if the unit cannot load or MoPub refuses the request; the manager then
     * schedules another attempt. On true the unit is in STATE_LOADING.
     */
    @Override
    public boolean cacheAd(String keywords) {
        super.cacheAd(keywords);

        AdsLog.logInfo(LogCategory.SDK, "Rewarded cache attempt with MoPub.canCollectPers... = %s", MoPub.canCollectPersonalInformation());
        // Swap before the request is built so the load uses the newest configured ID. A unit that
        // cannot load keeps its active ID.
        if (canLoad()) {
            swapAdUnits();
        }

        MoPubRewardedVideoManager.RequestParameters parameters = new MoPubRewardedVideoManager.RequestParameters(keywords);
        // Because canLoad is checked first, MoPub is not asked to load when the unit's state rules
        // it out.
        if (!canLoad() || !MoPubRewardedVideos.loadRewardedVideo(mAdUnitId, parameters)) {
            AdsLog.logWarning(LogCategory.REWARDED, getLogPrefix() + "Unable to cache: " + getFailureReason());
            return false;
        }

        applyState(STATE_LOADING);
        return true;
    }

    /**
     * A show of an ad that is not loaded moves the unit to PLAYBACK_ERROR and sends the
     * view-failed event instead of calling MoPub.
     */
    @Override
    public boolean showAd(String sceneName) {
        super.showAd(sceneName);
        if (isLoaded()) {
            MoPubRewardedVideos.showRewardedVideo(mAdUnitId);
            applyState(STATE_SHOW_REQUESTED);
            return true;
        } else {
            applyState(STATE_PLAYBACK_ERROR);
            getTracker().trackNeededViewFailed();
            AdsLog.logWarning(LogCategory.REWARDED, getLogPrefix() + "Unable to show: " + getFailureReason());
            return false;
        }
    }

    /**
     * Example: if a unit showing an ad receives a new ID, the ID stays pending, because the unit
     * is neither idle nor able to load. The next cacheAd call that finds the unit able to load
     * makes it active.
     */
    void loadAdUnit(boolean highPriority, String pendingUnitId) {
        if (TextUtils.isEmpty(pendingUnitId)) {
            return;
        }

        mHighPriority = highPriority;
        mPendingUnitId = pendingUnitId;
        if (state.get() == STATE_IDLE || canLoad()) {
            swapAdUnits();
        }
        // Asks to move to INITIALIZED; whether the change is accepted depends on the unit's
        // current state.
        requestState(STATE_INITIALIZED);
    }

    private void swapAdUnits() {
        if (mPendingUnitId != null) {
            AdsLog.logInfo(LogCategory.REWARDED, getLogPrefix() + "swap AdUnits: " + mAdUnitId + "->" + mPendingUnitId);
            mAdUnitId = mPendingUnitId;
            mPendingUnitId = null;
        }
    }

    /**
     * Slot 1 reports "main", and any other slot number reports "fast".
     */
    public String getLoadTypeName() {
        return adId == 1 ? "main" : "fast";
    }

    String getAdUnitId() {
        return mAdUnitId;
    }

    boolean hasAdUnitId() {
        return !TextUtils.isEmpty(mAdUnitId);
    }

    /**
     * Checks run in order, so an empty ID is reported even when the ad is marked loaded.
     */
    private String getFailureReason() {
        if (TextUtils.isEmpty(mAdUnitId)) {
            return "AD unit ID is empty";
        } else if (!isLoaded()) {
            return "not cached yet";
        } else {
            return "unknown reason";
        }
    }

    /**
     * EXPIRED sends only the expiry event; every other code is sent as a failure with the code's
     * name as the issue.
     */
    void handleError(MoPubErrorCode errorCode) {
        switch (errorCode) {
            case EXPIRED:
                getTracker().trackExpired();
                break;
            default:
                getTracker().onFailed(errorCode.name());
                break;
        }
    }

    /* getters */
    String getNetworkName() {
        return AdapterNetworks.getNetworkName(mAdUnitId);
    }

    String getCreativeId() {
        return AdapterNetworks.getAdUnitId(mAdUnitId);
    }

    String getClickTrackingUrl() {
        return AdapterNetworks.getRewardedAdUnit(mAdUnitId);
    }

    String getClickUrl() {
        return AdapterNetworks.getRewardedAdSource(mAdUnitId);
    }

    Map<String, String> getCustomParams() {
        return AdapterNetworks.getAdapterExtras(mAdUnitId);
    }

    ImpressionData getImpressionData() {
        return AdapterNetworks.getImpressionData(mAdUnitId);
    }

    Bundle getExtras() {
        return AdapterNetworks.getAdResponseBundle(mAdUnitId);
    }

    boolean getHighPriority() {
        return mHighPriority;
    }
}
