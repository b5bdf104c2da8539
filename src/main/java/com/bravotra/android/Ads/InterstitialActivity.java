package com.bravotra.android.Ads;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;

import com.bravotra.android.core.Logger;
import com.bravotra.android.core.ad.AdWebView;
import com.bravotra.android.core.ad.InterstitialView;
import com.bravotra.android.core.javascriptengine.JsEngine;

/**
 * Shows one loaded InterstitialAd full screen in an InterstitialView; the view's close finishes
 * the activity, which reports the ad closed.
 */
public class InterstitialActivity extends Activity implements AdWebView.PageLoadListener {
    static final String EXTRA_WHO = "who";
    private String who;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        who = getIntent().getStringExtra(EXTRA_WHO);
        InterstitialAd ad = JsEngine.findInterstitial(who);
        if (ad == null) {
            finish();
            return;
        }
        int width = (int) (getResources().getDisplayMetrics().widthPixels / getResources().getDisplayMetrics().density);
        int height = (int) (getResources().getDisplayMetrics().heightPixels / getResources().getDisplayMetrics().density);
        try {
            String data = ad.getData() != null ? ad.getData() : "{}";
            setContentView(new InterstitialView(this, "core", ad.getHtml(), who, ad.getInvh(), data,
                    width, height, true, false, null, this));
        } catch (Exception e) {
            Logger.logError("BravotraSDK", "interstitial view: " + e);
            JsEngine.callFunction(this, who, "InterstitialFailed", String.valueOf(e.getMessage()));
            finish();
        }
    }

    @Override
    public void onPageLoaded(AdWebView view) {
        JsEngine.callFunction(this, who, "InterstitialShown");
    }

    @Override
    protected void onDestroy() {
        if (isFinishing() && JsEngine.findInterstitial(who) != null) {
            JsEngine.callFunction(this, who, "InterstitialClose");
        }
        super.onDestroy();
    }
}
