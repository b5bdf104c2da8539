/*
 * Decides whether a campaign may be shown in an activity, picks the renderer by campaign type, and
 * handles the impression, click, close and reward callbacks. A show first passes isPromoShown, a
 * once-per-session check (skipped by showForced) and a blocking lifecycle check, then goes to
 * showByType. A successful normal show stores the session number, so later calls in that session
 * are refused. The callbacks update impression counts and analytics, resolve click redirects to a
 * store or web URL, and push integer event codes onto two PublishSubjects that callers observe.
 */
package com.lorrafen.crosspromo;

import android.app.Activity;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;

import com.lorrafen.crosspromo.analytics.CrossPromoAnalytics;
import com.lorrafen.crosspromo.logging.CrossPromoLogger;
import com.lorrafen.crosspromo.model.Campaign;
import com.lorrafen.crosspromo.model.CrossPromoWebCampaign;
import com.lorrafen.crosspromo.renderer.ContentRenderer;
import com.lorrafen.crosspromo.renderer.PlayableRenderer;
import com.lorrafen.crosspromo.renderer.WebRenderer;
import com.lorrafen.lifecycle.LifecycleManager;
import com.lorrafen.lifecycle.session.Session;
import com.lorrafen.utils.AppInfo;
import com.lorrafen.utils.FragmentUtils;
import com.lorrafen.utils.StringUtils;

import io.reactivex.Completable;
import io.reactivex.Observable;
import io.reactivex.subjects.PublishSubject;

/**
 * This class controls promo content presentation and user interaction.
 */
public class CrossPromoEventHandler implements SessionListener {

    /**
     * PublishSubjects do not replay, so a subscriber only gets events emitted after it subscribes.
     */
    private final PublishSubject<Integer> impressionSubject;
    private final PublishSubject<Integer> rewardedSubject;
    private final CrossPromoPreferences impressionStorage;
    private final ImpressionTracker clickTracker;
    private final CampaignCache campaignCache;
    private final CrossPromoAnalytics promoAnalytics;
    private final ContentRenderer dialogPromo;
    private final WebRenderer webPromo;
    private final PlayableRenderer playablePromo;
    private Session session;

    CrossPromoEventHandler(@NonNull final ImpressionTracker clickTracker,
                           @NonNull final CrossPromoAnalytics promoAnalytics,
                           @NonNull final CrossPromoPreferences impressionStorage,
                           @NonNull final CampaignCache campaignCache,
                           @NonNull final Session session) {
        this.clickTracker = clickTracker;
        this.session = session;
        this.promoAnalytics = promoAnalytics;
        this.impressionSubject = PublishSubject.create();
        this.rewardedSubject = PublishSubject.create();
        this.impressionStorage = impressionStorage;
        this.campaignCache = campaignCache;

        // One renderer per type, created once and reused for every activity.
        this.dialogPromo = new ContentRenderer();
        this.webPromo = new WebRenderer();
        this.playablePromo = new PlayableRenderer();
    }

    boolean showCampaign(@NonNull final FragmentActivity activity,
                         @NonNull Campaign campaign) {
        CrossPromoLogger.logFine("Preparing cross promo show");

        // isPromoShown is true when any renderer already shows a promo in this activity, so a second
        // promo is refused.
        if (isPromoShown(activity)) {
            CrossPromoLogger.logSevere("Already shown. Ignore show");
            return false;
        }

        // Compares the stored last-shown session number with the current one; stored 4 with
        // current 4 refuses, current 5 goes on.
        if (isShownThisSession()) {
            CrossPromoLogger.logInfo("Was shown during this session. Ignore show");
            return false;
        }

        if (!isLifecycleReady(activity)) {
            CrossPromoLogger.logInfo("Lifecycle conditions is not met. Ignore show");
            return false;
        }

        final boolean shown = showByType(activity, campaign);
        // The session is recorded only when rendering actually started, so an uncached playable
        // campaign leaves the session open for another try.
        if (shown) {
            impressionStorage.setLastPromoSessionNumber(session.getSessionNumber());
        }
        return shown;
    }

    /**
     * Shows promo overriding some conditions for displaying (shown recently or not)
     *
     * @return true if campaign request is initiated
     */
    boolean showForced(@NonNull final FragmentActivity activity,
                       @NonNull Campaign campaign) {
        CrossPromoLogger.logFine("Preparing cross promo show");

        // Skips the session check, and the result is not recorded, so a forced show does not use
        // up showCampaign's once-per-session show.
        if (isPromoShown(activity)) {
            CrossPromoLogger.logSevere("Cross promo already shown. Ignore show");
            return false;
        }

        if (!isLifecycleReady(activity)) {
            CrossPromoLogger.logInfo("Lifecycle conditions is not met. Ignore show");
            return false;
        }

        return showByType(activity, campaign);
    }

    boolean isCampaignCached(@NonNull final Campaign campaign) {
        // Follows the same type choices as showByType: dialog and web are always ready, playable
        // depends on the cached file for its campaign URL, and unknown types are never ready.
        switch (campaign.getType()) {
            case "dialog":
                return true;

            case "web":
                return true;

            case "playable":
                // A "playable" campaign must be a CrossPromoWebCampaign, or this cast throws
                // ClassCastException.
                final String redirectUrl = ((CrossPromoWebCampaign) campaign).getCampaignUrl();
                return campaignCache.isCached(redirectUrl);

            default:
                return false;
        }
    }


    void dismissShownPromo(@NonNull final FragmentActivity activity) {
        // At most one renderer is dismissed, checked in the order dialog, playable, web.
        if (dialogPromo.isShown(activity)) {
            dialogPromo.dismiss(activity);
        } else if (playablePromo.isShown(activity)) {
            playablePromo.dismiss(activity);
        } else if (webPromo.isShown(activity)) {
            webPromo.dismiss(activity);
        }
    }

    private boolean showByType(@NonNull final FragmentActivity activity, Campaign campaign) {
        // Dialog and web return true once rendering is requested; playable renders only if its
        // content is cached; unknown types are logged and refused.
        switch (campaign.getType()) {
            case "dialog":
                dialogPromo.render(activity, campaign);
                return true;

            case "web":
                webPromo.render(activity, campaign);
                return true;

            case "playable":
                final String redirectUrl = ((CrossPromoWebCampaign) campaign).getCampaignUrl();
                if (campaignCache.isCached(redirectUrl)) {
                    playablePromo.render(activity, campaign);
                    return true;
                } else {
                    CrossPromoLogger.logInfo("Playable campaign not cached. Ignore show");
                    return false; //cache not available
                }


            default:
                CrossPromoLogger.logSevere("Promo type unknown %s. Ignore show", campaign.getType());
                return false;
        }
    }

    /**
     * Handles promo impression
     *
     * @param crossPromoCampaign - current active promo
     */
    public void onImpression(@NonNull final Campaign crossPromoCampaign) {
        CrossPromoLogger.logConfig("onImpression");

        //Impressions count tracking
        if (StringUtils.isNotEmpty(crossPromoCampaign.getPromoId())) {
            impressionStorage.incrementImpressions(crossPromoCampaign.getPromoId());

            // Reads the count back with blockingGet, so the calling thread waits until
            // getImpressions emits; the value is used only for logging.
            int totalImpressions = impressionStorage.getImpressions(crossPromoCampaign.getPromoId()).take(1).singleOrError().blockingGet();
            int sessionNumber = session.getSessionNumber();
            CrossPromoLogger.logInfo("Show: totalImpressions: %d sessionNumber: %d", totalImpressions, sessionNumber);
        } else {
            CrossPromoLogger.logSevere("CrossPromoCampaign has empty Id");
        }

        // Analytics and the impression tracker run for every impression, even when the promo id is
        // empty.
        promoAnalytics.trackShow(crossPromoCampaign);
        clickTracker.trackImpression(crossPromoCampaign);

        // A rewarded campaign reports on the rewarded stream, any other on the impression stream: 101
        // here, 102 in onClose.
        if (crossPromoCampaign.isRewarded()) {
            rewardedSubject.onNext(101);
        } else {
            impressionSubject.onNext(101);
        }
    }

    /**
     * Handles promo click redirection
     */
    public Completable onClick(@NonNull final Campaign crossPromoCampaign) {
        CrossPromoLogger.logConfig("onClick");
        promoAnalytics.trackClick(crossPromoCampaign);

        // Nothing runs until the returned Completable is subscribed. On success the resolved URL
        // is logged and opened, and errors are logged and still reach the subscriber.
        return clickTracker.resolveRedirect(crossPromoCampaign)
                .doOnSuccess(s -> logTracking(s))
                .doOnSuccess(this::openStoreOrUrl)
                .doOnError(e -> logClickError(e))
                .ignoreElement();
    }

    private static void logTracking(String s) throws Exception {
        CrossPromoLogger.logFine("Tracking link %s", s);
    }

    private static void logClickError(Throwable e) throws Exception {
        CrossPromoLogger.logError("Error on click tracking", e);
    }

    /**
     * Handles promo close
     */
    public void onClose(@NonNull final Campaign crossPromoCampaign) {
        CrossPromoLogger.logConfig("onClose");
        promoAnalytics.trackClose(crossPromoCampaign);

        if (crossPromoCampaign.isRewarded()) {
            rewardedSubject.onNext(102);
        } else {
            impressionSubject.onNext(102);
        }
    }

    /**
     * Handles promo reward
     */
    public void onReward() {
        CrossPromoLogger.logConfig("onReward");
        // Rewards always go to the rewarded stream, with 103.
        rewardedSubject.onNext(103);
    }

    @Override
    public void onSessionChanged(@NonNull Session session) {
        this.session = session;
    }

    public Observable<Integer> getImpressionEvents() {
        return impressionSubject;
    }

    public Observable<Integer> getRewardedEvents() {
        return rewardedSubject;
    }

    private boolean isPromoShown(@NonNull final FragmentActivity activity) {
        return dialogPromo.isShown(activity) || playablePromo.isShown(activity) || webPromo.isShown(activity);
    }

    private boolean isShownThisSession() {
        return impressionStorage.getLastPromoSessionNumber() == session.getSessionNumber();
    }

    private boolean isLifecycleReady(@NonNull final FragmentActivity activity) {
        // Blocks the calling thread until FragmentUtils.observeActive emits its first value.
        return FragmentUtils.observeActive(activity).blockingGet();
    }

    void openStoreOrUrl(@NonNull String url) {
        // Uses the activity resumed at click time, not the one the promo was shown in; with none
        // resumed, the URL is dropped without notice.
        final Activity resumedActivity = LifecycleManager.getActivityTracker().getResumedActivity();
        if (resumedActivity == null) {
            return;
        }

        if (url.startsWith("market://details?")) {
            AppInfo.openStore(resumedActivity, url);
        } else {
            AppInfo.openUrl(resumedActivity, url);
        }
    }
}
