/*
 * Process-wide singleton entry for cross promotions. Its constructor builds the cache,
 * preferences, analytics, downloader, scheduler, config manager and event handler and wires them
 * together. It mirrors the config's enabled flag, passes each new session to itself, the config
 * manager and the event handler, counts a missclick when the app comes back to the foreground, and
 * starts precaching on each new session while enabled. tryShow and forceShow share isShowAllowed,
 * pick a campaign from the scheduler's scheduled or rotation strategy, keep it as currentCampaign
 * and pass it to the event handler.
 */
package com.lorrafen.crosspromo;

import android.app.Activity;
import android.content.Context;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;

import com.lorrafen.config.ConfigManager;
import com.lorrafen.crosspromo.analytics.CrossPromoAnalytics;
import com.lorrafen.crosspromo.logging.CrossPromoLogger;
import com.lorrafen.crosspromo.model.Campaign;
import com.lorrafen.crosspromo.model.CrossPromoConfig;
import com.lorrafen.crosspromo.request.UrlRequest;
import com.lorrafen.crosspromo.schedule.CampaignScheduler;
import com.lorrafen.lifecycle.LifecycleManager;
import com.lorrafen.lifecycle.session.Session;
import com.lorrafen.utils.FragmentUtils;
import com.lorrafen.web.NetworkClient;

import io.reactivex.Observable;

import java.util.ArrayList;
import java.util.Objects;

/**
 * Manages cross promo integration for module: shows promos, controls events, loads and caches content for promos
 */
public class CrossPromoManager implements SessionListener {
    /**
     * volatile so the double-checked locking in getOrCreateInstance publishes a fully constructed
     * instance.
     */
    private static volatile CrossPromoManager instance;

    private final NetworkClient webClient;
    private final CrossPromoConfigManager configManager;
    private final CrossPromoAnalytics promoAnalytics;
    private final CampaignScheduler campaignProvider;
    private final CrossPromoEventHandler eventHandler;

    private final ArrayList<SessionListener> listeners;
    /**
     * Blocks for the first session value. The initializer runs before the constructor body, so the
     * config manager and the event handler receive this session.
     */
    private Session session = LifecycleManager.observeCurrentSessions().blockingFirst();

    //pending current campaign settings
    private Campaign currentCampaign;
    private boolean sessionInitialized;
    private boolean enabled;

    private CrossPromoManager(@NonNull final Context context) {
        final CampaignCache campaignCache = new CampaignCache(context);
        final CrossPromoPreferences impressionStorage = new CrossPromoPreferences(context);
        promoAnalytics = new CrossPromoAnalytics(impressionStorage);
        webClient = NetworkClient.getInstance(context);
        final UrlRequest downloader = new UrlRequest(context, webClient);
        campaignProvider = new CampaignScheduler(context, impressionStorage);
        configManager = new CrossPromoConfigManager(context, ConfigManager.requireInstance(), campaignCache, downloader, session, campaignProvider);

        final ImpressionTracker clickTracker = new ImpressionTracker(promoAnalytics, downloader);
        eventHandler = new CrossPromoEventHandler(clickTracker, promoAnalytics, impressionStorage, campaignCache, session);

        // The config manager's stream is a BehaviorSubject, so this fires at once with the current
        // config and enabled is set before the constructor returns.
        configManager.observeConfig()
                .doOnNext(config -> onConfigUpdated(config))
                .doOnError(CrossPromoManager::logConfigError)
                .subscribe();

        // Anonymous ArrayList subclass filled in order: this manager first, then the config
        // manager, then the event handler; onNewSession notifies them in that order.
        listeners = new ArrayList<SessionListener>() {{
            add(CrossPromoManager.this);
            add(configManager);
            add(eventHandler);
        }};

        LifecycleManager.observeCurrentVisibility()
                .filter(CrossPromoManager::isForeground)
                .doOnNext(state -> onForeground(state))
                .subscribe();
        // Only STARTED sessions trigger onNewSession; after an error the stream is logged and
        // resubscribed up to 5 times, and the next error ends it.
        LifecycleManager.observeCurrentSessions()
                .filter(CrossPromoManager::isNewSession)
                .doOnNext(newSession -> onNewSession(newSession))
                .doOnError(CrossPromoManager::logSessionError)
                .retry(5L)
                .subscribe();
    }

    private static void logConfigError(Throwable throwable) throws Exception {
        CrossPromoLogger.logError("Error on configUpdate", throwable);
    }

    private static boolean isForeground(Integer state) throws Exception {
        return state == LifecycleManager.APP_FOREGROUND;
    }

    private void onForeground(Integer state) throws Exception {
        trackMissclick();
    }

    private static boolean isNewSession(Session newSession) throws Exception {
        return newSession.getState() == Session.STARTED;
    }

    private static void logSessionError(Throwable throwable) throws Exception {
        CrossPromoLogger.logError("Error on Session update", throwable);
    }

    public static CrossPromoManager getInstance() {
        // Throws NullPointerException until getOrCreateInstance has run.
        return Objects.requireNonNull(instance);
    }

    /**
     * Returns existing cross promo instance or creates and returns new instance
     */
    @NonNull
    public static CrossPromoManager getOrCreateInstance(@NonNull final Context context) {
        // The outer check avoids locking once an instance exists, and the inner one stops two
        // threads from both constructing it.
        if (instance == null) {
            synchronized (CrossPromoManager.class) {
                if (instance == null) {
                    //noinspection ConstantConditions
                    if (context == null) {
                        // The context is checked only on first creation; later calls return the
                        // existing instance whatever context is passed.
                        throw new NullPointerException();
                    }
                    instance = new CrossPromoManager(context);
                }
            }
        }
        return instance;
    }

    /**
     * Return observable which emit values when promo content shown and closed
     */
    public Observable<Integer> observeCrossPromoEvents() {
        return Observable.merge(
                eventHandler.getImpressionEvents(),
                eventHandler.getRewardedEvents());
    }

    public Observable<Integer> observeRewardedEvents() {
        return eventHandler.getRewardedEvents();
    }

    public boolean isEnabled() {
        return enabled;
    }

    /**
     * Shows cross promo if all conditions met (promos loaded, activity is not finishing etc)
     */
    public boolean tryShow(@NonNull final FragmentActivity activity) {
        // trackRequest(false) is sent at most once per session because onSessionChanged resets the
        // flag: three tryShow calls in one session send one request, while forceShow sends
        // trackRequest(true) on every call.
        if (!sessionInitialized) {
            sessionInitialized = true;
            //Not yet trackRequest on this session
            promoAnalytics.trackRequest(false);
        }

        if (!isShowAllowed(activity)) {
            return false;
        }

        // currentCampaign is kept even if the event handler then refuses the show, so
        // trackMissclick can count it on the next foreground.
        currentCampaign = campaignProvider.getScheduledStrategy().getCampaignForSession(session.getSessionNumber());
        if (currentCampaign == null) {
            return false;
        }
        return eventHandler.showCampaign(activity, currentCampaign);
    }

    /**
     * Shows next rotation campaign without the once per session limit
     *
     * @return true if requested to show
     */
    public boolean forceShow(@NonNull final FragmentActivity activity) {
        promoAnalytics.trackRequest(true);

        if (!isShowAllowed(activity)) {
            return false;
        }

        currentCampaign = campaignProvider.getRotationStrategy().getNextCampaign();
        if (currentCampaign == null) {
            return false;
        }

        //update caches
        configManager.precache();

        return eventHandler.showForced(activity, currentCampaign);
    }

    /**
     * Returns whether the content of the next rotation campaign is ready to show
     */
    public boolean hasCachedCampaign() {
        // Uses the rotation strategy's getPreviewCampaign, not the getNextCampaign that forceShow
        // uses.
        final Campaign campaign = campaignProvider.getRotationStrategy().getPreviewCampaign();
        if (campaign == null) {
            return false;
        }
        return eventHandler.isCampaignCached(campaign);
    }

    @NonNull
    public CrossPromoEventHandler getEventHandler() {
        return eventHandler;
    }

    /**
     * Tracks missclick for the campaign prepared to show
     */
    private void trackMissclick() {
        //Count missclick on campaigns which was prepared to show
        if (currentCampaign == null) {
            return;
        }
        promoAnalytics.trackMissclick(currentCampaign);
    }

    private void onNewSession(@NonNull final Session session) {
        CrossPromoLogger.logFine("onNewSession " + session);

        // Listeners are updated before dismissing and precaching, so the config manager already
        // selects campaigns with the new session number.
        for (SessionListener listener : listeners) {
            listener.onSessionChanged(session);
        }

        final Activity activity = LifecycleManager.getActivityTracker().getLatestActivity();
        if (activity instanceof FragmentActivity) {
            // Any promo still shown in the latest activity is dismissed on a new session. Only a
            // FragmentActivity is handled here.
            eventHandler.dismissShownPromo((FragmentActivity) activity);
        }

        // While disabled, sessions are still updated and shown promos dismissed, but nothing is
        // downloaded.
        if (!isEnabled()) {
            return;
        }
        configManager.precache();
    }

    @Override
    public void onSessionChanged(@NonNull Session session) {
        this.session = session;
        // Cleared so the next tryShow sends request analytics again for the new session.
        sessionInitialized = false;
    }

    private void onConfigUpdated(@NonNull CrossPromoConfig config) {
        CrossPromoLogger.logFine("Config updated %s", config);
        enabled = config.isEnabled();
    }

    private boolean isShowAllowed(@NonNull final FragmentActivity activity) {
        // Checks run in order network, enabled, activity alive; the first that fails is logged and
        // the show is refused.
        if (!webClient.isNetworkAvailable()) {
            CrossPromoLogger.logInfo("Network not available. Ignore show");
            return false;
        }

        if (!isEnabled()) {
            CrossPromoLogger.logInfo("Attempt to show. Cross promo is disabled");
            return false;
        }

        if (FragmentUtils.isActivityDead(activity)) {
            CrossPromoLogger.logInfo("Activity is dead. Ignore show");
            return false;
        }

        return true;
    }
}
