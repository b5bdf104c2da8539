package com.bravotra.android.Ads;

import android.content.Context;
import android.content.Intent;

import com.bravotra.android.core.javascriptengine.JsEngine;

import java.util.UUID;

/**
 * A full-screen ad. load() asks the engine for the ad of the publication (inventory hash); once
 * loaded, show() opens it in InterstitialActivity.
 */
public class InterstitialAd {

    public interface InterstitialListener {
        void loadFailed(InterstitialAd ad, String error);

        void loaded(InterstitialAd ad);

        void shown(InterstitialAd ad);

        void clicked(InterstitialAd ad, String url);

        void finished(InterstitialAd ad);

        void closed(InterstitialAd ad);
    }

    private final String who = "interstitial_" + UUID.randomUUID();
    private final Context context;
    private final String invh;
    private InterstitialListener listener;
    private String html;
    private String data;

    public InterstitialAd(Context context, String invh) {
        this.context = context;
        this.invh = invh;
    }

    public void setListener(InterstitialListener listener) {
        this.listener = listener;
    }

    public InterstitialListener getListener() {
        return listener;
    }

    public String getInvh() {
        return invh;
    }

    public void load() {
        JsEngine.addInterstitial(who, this);
        JsEngine.callFunction(context, who, "InterstitialLoad", invh);
    }

    public boolean isLoaded() {
        return html != null;
    }

    /** Opens the loaded ad; does nothing before it is loaded. */
    public void show() {
        if (!isLoaded()) {
            return;
        }
        Intent intent = new Intent(context, InterstitialActivity.class);
        intent.putExtra(InterstitialActivity.EXTRA_WHO, who);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public void setHtml(String who, String html, String base, String mime) {
        this.html = html;
    }

    /** The ad's data (its publication JSON) that came with the loaded event. */
    public void setData(String data) {
        this.data = data;
    }

    String getHtml() {
        return html;
    }

    String getData() {
        return data;
    }
}
