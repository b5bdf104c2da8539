/*
 * Gives every banner listener callback an empty body, so a subclass overrides only the callbacks
 * it cares about and silently ignores the others.
 */
package com.lorrafen.ads.banner;

import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubView;

/**
 * No-op implementation of {@link MoPubView.BannerAdListener}.
 */

public class BannerAdListenerAdapter implements MoPubView.BannerAdListener {

    @Override
    public void onBannerLoaded(MoPubView banner) {
    }

    @Override
    public void onBannerFailed(MoPubView banner, MoPubErrorCode errorCode) {
    }

    @Override
    public void onBannerClicked(MoPubView banner) {
    }

    @Override
    public void onBannerExpanded(MoPubView banner) {
    }

    @Override
    public void onBannerCollapsed(MoPubView banner) {
    }
}
