/*
 * Stand-in for MoPub's rewarded-video state (com.mopub.mobileads.MoPubRewardedVideoManager of
 * com.mopub:mopub-sdk), which no registry here serves. getAdResponse and
 * resetCurrentlyShowingAdUnitId are not in stock MoPub; the project's fork has them. It holds
 * the global listener, the loaded ads and the ad unit being shown; MoPubRewardedVideos drives it.
 */
package com.mopub.mobileads;

import com.mopub.network.AdResponse;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class MoPubRewardedVideoManager {

    public static final class RequestParameters {
        final String keywords;

        public RequestParameters(String keywords) {
            this.keywords = keywords;
        }
    }

    static volatile boolean initialized;
    static volatile MoPubRewardedVideoListener listener;
    /** Ad units with a loaded ad, not yet shown. */
    static final Map<String, AdResponse> loaded = new ConcurrentHashMap<>();
    /** The last response of each ad unit; it stays after the show. */
    static final Map<String, AdResponse> responses = new ConcurrentHashMap<>();
    static volatile String currentlyShowingAdUnitId;

    public static AdResponse getAdResponse(String adUnitId) {
        return adUnitId == null ? null : responses.get(adUnitId);
    }

    public static void resetCurrentlyShowingAdUnitId() {
        currentlyShowingAdUnitId = null;
    }
}
