/*
 * Adds reward handling and page-driven clicks to the full-screen web view dialog. A rewarded
 * campaign hides the close button and blocks back dismissal until a reward timer completes; the
 * timer is fed by the page progress subject. Completion then grants the reward once and restores
 * both ways to close. Pages call ctaClick through the injected JavaScript object, which opens the
 * campaign only when the click is allowed.
 */
package com.lorrafen.crosspromo.ui;

import android.os.Bundle;
import android.view.View;
import android.webkit.JavascriptInterface;

import androidx.fragment.app.FragmentActivity;

import com.lorrafen.crosspromo.CrossPromoManager;
import com.lorrafen.crosspromo.logging.CrossPromoLogger;
import com.lorrafen.crosspromo.model.Campaign;
import com.lorrafen.crosspromo.util.RewardTimer;

public class CrossPromoBaseDialog extends CrossPromoWebViewDialog {

    private io.reactivex.disposables.CompositeDisposable disposables;
    private RewardTimer rewardTimer;
    private boolean completed;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Back presses and outside taps cannot dismiss the dialog; onPlayableComplete turns this
        // back on.
        setCancelable(false);
        disposables = new io.reactivex.disposables.CompositeDisposable();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Campaign campaign = getCampaign();
        if (campaign == null) {
            return;
        }

        if (campaign.isRewarded()) {
            closeButton.setVisibility(View.GONE);
        }

        if (webView != null) {
            // Pages reach ctaClick as window.Android.ctaClick(). This relies on JavaScript being
            // enabled in the parent's onCreateView.
            webView.addJavascriptInterface(new CtaJavascriptInterface(), "Android");
        }

        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }

        if (campaign.isRewarded()) {
            // This needs the activity, so with no activity no timer is made and onPlayableComplete
            // is never reached for a rewarded campaign.
            rewardTimer = new RewardTimer(activity, progressSubject, CrossPromoBaseDialog.class);
            disposables.add(rewardTimer.getSubject()
                    .doOnComplete(this::onPlayableComplete)
                    .subscribe()
            );
        }
    }

    @Override
    protected void showCloseButton() {
        closeButton.setVisibility(View.VISIBLE);
    }

    /**
     * A rewarded campaign accepts another click only after the playable has completed. Any other
     * one always accepts it.
     */
    private boolean isClickAllowed() {
        if (campaign == null) {
            return false;
        } else if (campaign.isRewarded()) {
            return completed;
        } else {
            return true;
        }
    }

    private boolean isRewardPending() {
        return campaign != null && campaign.isRewarded() && !completed;
    }

    private void onPlayableComplete() {
        // The completed flag makes the reward callback fire at most once, even if completion
        // arrives again.
        if (isRewardPending()) {
            completed = true;
            CrossPromoManager.getInstance()
                    .getEventHandler()
                    .onReward();
        }
        setCancelable(true);
        showCloseButton();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        disposables.dispose();
        if (rewardTimer != null) {
            rewardTimer.dispose();
        }
    }

    public class CtaJavascriptInterface {
        @JavascriptInterface
        public void ctaClick() {
            // WebView calls JavaScript interface methods on a background thread, not the UI
            // thread; loadCampaign moves its dismissal back to the main thread.
            if (isClickAllowed()) {
                loadCampaign();
            } else {
                CrossPromoLogger.logFine("Click not possible");
            }
        }

    }

}
