/*
 * Stand-in for MoPub's ad loader (com.mopub.network.AdLoader of com.mopub:mopub-sdk), which no
 * registry here serves. setProxyListener is not in stock MoPub; the project's fork has it.
 *
 * The stand-in answers every ad request itself, as a plain ad server: a request for a non-empty
 * ad unit loads one plain ad of the asked format. The failure path is set by system property:
 * "mopub.standin.error.<adUnitId>" or, for every ad unit, "mopub.standin.error", holding the
 * name of the MoPubErrorCode the request fails with (for example NO_FILL). The publisher revenue
 * of each impression is "mopub.standin.revenue" (USD), none when unset. Answers arrive on the
 * main thread, as MoPub's do.
 */
package com.mopub.network;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.volley.VolleyError;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public class AdLoader {

    public interface Listener {
        void onErrorResponse(VolleyError error);

        void onSuccess(AdResponse response);
    }

    /** What a caller of the stand-in loader gets back. */
    public interface Callback {
        void onResponse(AdResponse response);

        void onError(MoPubErrorCode errorCode);
    }

    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private static final AtomicInteger CREATIVES = new AtomicInteger();
    private static volatile Listener proxyListener;

    public static void setProxyListener(Listener listener) {
        proxyListener = listener;
    }

    /**
     * Answers one ad request for adUnitId, served by customEventClassName, on the main thread.
     */
    public static void load(final String adUnitId, final String customEventClassName,
                            final String keywords, final Callback callback) {
        MAIN.post(() -> {
            MoPubErrorCode error = configuredError(adUnitId);
            Listener proxy = proxyListener;
            if (error != null) {
                if (proxy != null) {
                    proxy.onErrorResponse(new VolleyError(error.toString()));
                }
                callback.onError(error);
                return;
            }
            AdResponse response = buildResponse(adUnitId, customEventClassName, keywords);
            if (proxy != null) {
                proxy.onSuccess(response);
            }
            callback.onResponse(response);
        });
    }

    private static MoPubErrorCode configuredError(String adUnitId) {
        if (adUnitId == null || adUnitId.isEmpty()) {
            return MoPubErrorCode.MISSING_AD_UNIT_ID;
        }
        String name = System.getProperty("mopub.standin.error." + adUnitId,
                System.getProperty("mopub.standin.error"));
        return name == null || name.isEmpty() ? null : MoPubErrorCode.valueOf(name);
    }

    private static AdResponse buildResponse(String adUnitId, String customEventClassName, String keywords) {
        String creativeId = "standin-" + CREATIVES.incrementAndGet();
        String revenue = System.getProperty("mopub.standin.revenue");
        ImpressionData impressionData = new ImpressionData(adUnitId, "USD",
                revenue == null ? null : Double.valueOf(revenue), "mopub");
        Map<String, String> serverExtras = new HashMap<>();
        serverExtras.put("adunit", adUnitId);
        if (keywords != null) {
            serverExtras.put("keywords", keywords);
        }
        Map<String, String> adapterExtras = new HashMap<>();
        String beforeLoadUrl = "https://ads.mopub.com/m/attempt?id=" + Uri.encode(adUnitId);
        return new AdResponse(customEventClassName, serverExtras, adapterExtras, creativeId,
                impressionData, beforeLoadUrl);
    }
}
