/*
 * Stand-in for MoPub's rewarded-video API (com.mopub.mobileads.MoPubRewardedVideos of
 * com.mopub:mopub-sdk), which no registry here serves. In the project's fork loadRewardedVideo
 * answers whether the request was made (stock MoPub returns void). Loads ask the stand-in ad
 * server (com.mopub.network.AdLoader); a show plays the plain video through: started, completed
 * (reward "" / 0), closed, on the main thread. Showing an ad unit with nothing loaded is a
 * playback error VIDEO_NOT_AVAILABLE.
 */
package com.mopub.mobileads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.mopub.common.MoPubReward;
import com.mopub.common.SdkConfiguration;
import com.mopub.network.AdLoader;
import com.mopub.network.AdResponse;

import java.util.Collections;

public class MoPubRewardedVideos {

    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    /**
     * Only sets the initialized flag and ignores the activity and configuration, unlike MoPub,
     * which sets up its rewarded-video manager with them.
     */
    private static void initializeRewardedVideo(Activity activity, SdkConfiguration sdkConfiguration) {
        MoPubRewardedVideoManager.initialized = true;
    }

    public static void setRewardedVideoListener(MoPubRewardedVideoListener listener) {
        MoPubRewardedVideoManager.listener = listener;
    }

    public static boolean hasRewardedVideo(String adUnitId) {
        return adUnitId != null && MoPubRewardedVideoManager.loaded.containsKey(adUnitId);
    }

    public static boolean loadRewardedVideo(final String adUnitId,
                                            MoPubRewardedVideoManager.RequestParameters parameters) {
        if (!MoPubRewardedVideoManager.initialized || adUnitId == null || adUnitId.isEmpty()) {
            return false;
        }
        AdLoader.load(adUnitId, "com.mopub.mobileads.MoPubRewardedVideo",
                parameters != null ? parameters.keywords : null, new AdLoader.Callback() {
                    @Override
                    public void onResponse(AdResponse response) {
                        MoPubRewardedVideoManager.responses.put(adUnitId, response);
                        MoPubRewardedVideoManager.loaded.put(adUnitId, response);
                        MoPubRewardedVideoListener listener = MoPubRewardedVideoManager.listener;
                        if (listener != null) {
                            listener.onRewardedVideoLoadSuccess(adUnitId);
                        }
                    }

                    @Override
                    public void onError(MoPubErrorCode errorCode) {
                        MoPubRewardedVideoListener listener = MoPubRewardedVideoManager.listener;
                        if (listener != null) {
                            listener.onRewardedVideoLoadFailure(adUnitId, errorCode);
                        }
                    }
                });
        return true;
    }

    public static void showRewardedVideo(final String adUnitId) {
        if (adUnitId == null || MoPubRewardedVideoManager.loaded.remove(adUnitId) == null) {
            MAIN.post(() -> {
                MoPubRewardedVideoListener listener = MoPubRewardedVideoManager.listener;
                if (listener != null) {
                    listener.onRewardedVideoPlaybackError(adUnitId, MoPubErrorCode.VIDEO_NOT_AVAILABLE);
                }
            });
            return;
        }
        MoPubRewardedVideoManager.currentlyShowingAdUnitId = adUnitId;
        MAIN.post(() -> {
            MoPubRewardedVideoListener listener = MoPubRewardedVideoManager.listener;
            if (listener != null) {
                listener.onRewardedVideoStarted(adUnitId);
            }
        });
        // Completion is posted on every show and onRewardedVideoClicked never is, unlike MoPub,
        // where both depend on what the viewer does.
        MAIN.post(() -> {
            MoPubRewardedVideoListener listener = MoPubRewardedVideoManager.listener;
            if (listener != null) {
                listener.onRewardedVideoCompleted(Collections.singleton(adUnitId), MoPubReward.success("", 0));
            }
        });
        MAIN.post(() -> {
            MoPubRewardedVideoListener listener = MoPubRewardedVideoManager.listener;
            if (listener != null) {
                listener.onRewardedVideoClosed(adUnitId);
            }
        });
    }
}
