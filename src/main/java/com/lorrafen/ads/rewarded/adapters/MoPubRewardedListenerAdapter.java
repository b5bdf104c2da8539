/*
 * Gives every MoPub rewarded-video callback an empty body, so a subclass such as the manager's
 * listener overrides only the callbacks it handles and ignores the rest.
 */
package com.lorrafen.ads.rewarded.adapters;

import com.mopub.common.MoPubReward;
import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubRewardedVideoListener;

import java.util.Set;

/**
 * No-op implementation of MoPubRewardedVideoListener.
 */
class MoPubRewardedListenerAdapter implements MoPubRewardedVideoListener {
    @Override
    public void onRewardedVideoLoadSuccess(String adUnitId) {
        // empty
    }

    @Override
    public void onRewardedVideoLoadFailure(String adUnitId, MoPubErrorCode errorCode) {
        // empty
    }

    @Override
    public void onRewardedVideoStarted(String adUnitId) {
        // empty
    }

    @Override
    public void onRewardedVideoClicked(String adUnitId) {
        // empty
    }

    /**
     * Unlike the other callbacks, completion reports a set of ad unit IDs along with the reward.
     */
    @Override
    public void onRewardedVideoCompleted(Set<String> adUnitIds, MoPubReward reward) {
        // empty
    }

    @Override
    public void onRewardedVideoPlaybackError(String adUnitId, MoPubErrorCode errorCode) {
        // empty
    }

    @Override
    public void onRewardedVideoClosed(String adUnitId) {
        // empty
    }
}
