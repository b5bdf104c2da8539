/*
 * Stand-in for MoPub's banner view (com.mopub.mobileads.MoPubView of com.mopub:mopub-sdk), which
 * no registry here serves. getAdResponse is not in stock MoPub; the project's fork has it.
 * loadAd asks the stand-in ad server (com.mopub.network.AdLoader) and shows the plain ad it
 * answers, a solid strip of the asked height; a tap on it is a click.
 */
package com.mopub.mobileads;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import com.mopub.network.AdLoader;
import com.mopub.network.AdResponse;

import java.util.HashMap;
import java.util.Map;

public class MoPubView extends FrameLayout {

    public interface BannerAdListener {
        void onBannerLoaded(MoPubView banner);

        void onBannerFailed(MoPubView banner, MoPubErrorCode errorCode);

        void onBannerClicked(MoPubView banner);

        /**
         * This stub never calls onBannerExpanded or onBannerCollapsed.
         */
        void onBannerExpanded(MoPubView banner);

        void onBannerCollapsed(MoPubView banner);
    }

    public enum MoPubAdSize {
        HEIGHT_50(50),
        HEIGHT_90(90);

        private final int heightDp;

        MoPubAdSize(int heightDp) {
            this.heightDp = heightDp;
        }
    }

    private String adUnitId;
    private String keywords;
    /**
     * Copied and kept but handed nowhere, whereas MoPub passes local extras on to the ad network
     * adapters.
     */
    private Map<String, Object> localExtras = new HashMap<>();
    private BannerAdListener listener;
    private MoPubAdSize adSize = MoPubAdSize.HEIGHT_50;
    /**
     * Stored but never read, so no ad is reloaded on a timer, unlike MoPub, which refreshes the
     * banner while autorefresh is on.
     */
    private boolean autorefreshEnabled = true;
    private AdResponse adResponse;
    private boolean destroyed;

    public MoPubView(Context context) {
        super(context);
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAutorefreshEnabled(boolean enabled) {
        this.autorefreshEnabled = enabled;
    }

    public void setBannerAdListener(BannerAdListener listener) {
        this.listener = listener;
    }

    public void setAdSize(MoPubAdSize adSize) {
        this.adSize = adSize;
    }

    public void setKeywords(String keywords) {
        this.keywords = keywords;
    }

    public void setLocalExtras(Map<String, Object> localExtras) {
        this.localExtras = localExtras != null ? new HashMap<>(localExtras) : new HashMap<>();
    }

    public void loadAd() {
        if (destroyed) {
            return;
        }
        AdLoader.load(adUnitId, "com.mopub.mobileads.HtmlBanner", keywords, new AdLoader.Callback() {
            @Override
            public void onResponse(AdResponse response) {
                if (destroyed) {
                    return;
                }
                adResponse = response;
                showAd();
                if (listener != null) {
                    listener.onBannerLoaded(MoPubView.this);
                }
            }

            @Override
            public void onError(MoPubErrorCode errorCode) {
                if (!destroyed && listener != null) {
                    listener.onBannerFailed(MoPubView.this, errorCode);
                }
            }
        });
    }

    public void destroy() {
        destroyed = true;
        removeAllViews();
        adResponse = null;
        listener = null;
    }

    public AdResponse getAdResponse() {
        return adResponse;
    }

    void setAdResponse(AdResponse adResponse) {
        this.adResponse = adResponse;
    }

    private void showAd() {
        removeAllViews();
        View ad = new View(getContext());
        ad.setBackgroundColor(Color.rgb(0x3F, 0x7F, 0xBF));
        ad.setOnClickListener(v -> {
            if (listener != null) {
                listener.onBannerClicked(MoPubView.this);
            }
        });
        int height = Math.round(adSize.heightDp * getResources().getDisplayMetrics().density);
        int width = Math.round((adSize == MoPubAdSize.HEIGHT_90 ? 728 : 320)
                * getResources().getDisplayMetrics().density);
        addView(ad, new LayoutParams(width, height, Gravity.CENTER));
    }
}
