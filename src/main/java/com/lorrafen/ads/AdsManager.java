/*
 * Singleton that builds and coordinates the banner, interstitial, rewarded and native ad managers
 * together with header bidding, cross promo, impression revenue and crash and ANR analytics. The
 * constructor wires these in a set order. Impressions from three managers go to the revenue
 * tracker. Crash candidates are restored and stored. Config is loaded, blocking for up to one
 * second, and later updates are applied. Then subscriptions to session, visibility and activity
 * events, network changes and ad closes are started. Those subscriptions forward events to the
 * managers. The BannerController, InterstitialController and RewardedAdApi methods delegate to the
 * matching manager.
 */
package com.lorrafen.ads;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.SystemClock;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.util.Pair;

import com.lorrafen.ads.analytics.AdEvent;
import com.lorrafen.ads.analytics.AdEvents;
import com.lorrafen.ads.analytics.AggregatedEventReporter;
import com.lorrafen.ads.analytics.EventParam;
import com.lorrafen.ads.analytics.config.AnalyticsConfig;
import com.lorrafen.ads.analytics.revenue.ImpressionRevenueTracker;
import com.lorrafen.ads.util.AnrWatchdog;
import com.lorrafen.ads.banner.BannerApi;
import com.lorrafen.ads.banner.BannerController;
import com.lorrafen.ads.banner.BannerManager;
import com.lorrafen.ads.banner.BannerPosition;
import com.lorrafen.ads.config.AdsConfig;
import com.lorrafen.ads.config.AdsConfigDeserializerV1;
import com.lorrafen.ads.hb.HeaderBidProvider;
import com.lorrafen.ads.interstitial.InterstitialController;
import com.lorrafen.ads.interstitial.InterstitialMediator;
import com.lorrafen.ads.interstitial.mopub.MoPubInterstitialController;
import com.lorrafen.ads.mediation.AdsSdkInitializer;
import com.lorrafen.ads.nativead.NativeAdManager;
import com.lorrafen.ads.nativead.MoPubNativeAdManager;
import com.lorrafen.ads.rewarded.RewardedAdApi;
import com.lorrafen.ads.rewarded.RewardedAdController;
import com.lorrafen.ads.rewarded.adapters.MoPubRewardedManager;
import com.lorrafen.ads.state2.AdState;
import com.lorrafen.ads.state2.AdStateFlow;
import com.lorrafen.ads.events.EventStorage;
import com.lorrafen.analytics.AnalyticsHub;
import com.lorrafen.analytics.event.AnalyticsEvent;
import com.lorrafen.config.ConfigManager;
import com.lorrafen.crosspromo.CrossPromoManager;
import com.lorrafen.lifecycle.LifecycleManager;
import com.lorrafen.lifecycle.session.Session;
import com.lorrafen.rate.RateManager;
import com.lorrafen.rx.Optional;
import com.lorrafen.web.NetworkClient;
import com.mopub.network.ImpressionData;

import io.reactivex.Observable;
import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.Objects;
import java.util.concurrent.TimeUnit;

public final class AdsManager implements BannerController, InterstitialController, RewardedAdApi {

    /**
     * volatile makes the double-checked locking in init publish a fully built instance to other
     * threads.
     */
    @Nullable
    private static volatile AdsManager instance;

    @NonNull
    private NetworkClient webConnection;

    @NonNull
    private AdsSdkInitializer listener;

    @NonNull
    private final CrossPromoManager crossPromo;

    @NonNull
    private EventStorage adsStorage;

    @NonNull
    private final AggregatedEventReporter analyticsTracker;

    @NonNull
    private HeaderBidProvider headerBidding;

    @NonNull
    private BannerApi bannerManager;

    @NonNull
    private InterstitialMediator interstitialManager;

    @NonNull
    private RewardedAdController rewardedManager;

    @NonNull
    private NativeAdManager nativeManager;

    @NonNull
    private AdState rateController;

    @NonNull
    private ImpressionRevenueTracker adsAnalytics;

    // Config
    @Nullable
    private AdsConfig config;

    /**
     * Holds the ANR watchdog subscription while the session is in the foreground. It is cleared on
     * leaving the foreground.
     */
    @NonNull
    private CompositeDisposable disposables = new CompositeDisposable();
    /**
     * The single live connectivity subscription. It is replaced on each foreground event and is
     * null while in the background.
     */
    @Nullable
    private Disposable connectionDisposable;

    @NonNull
    public static AdsManager getInstance() {
        // Returns null until init has run, despite the annotation.
        return instance;
    }

    public static void init(@NonNull Context context,
                            @NonNull AdsSdkInitializer listener) {
        // Double-checked locking builds one instance. Later calls are ignored, so the listener
        // from the first call is kept.
        if (instance == null) {
            synchronized (AdsManager.class) {
                if (instance == null) {
                    instance = new AdsManager(context, listener);
                }
            }
        }
    }

    private AdsManager(@NonNull Context context,
                       @NonNull AdsSdkInitializer listener) {
        this.listener = listener;

        // Init core modules
        webConnection = NetworkClient.getInstance(context);
        crossPromo = CrossPromoManager.getInstance();
        adsStorage = EventStorage.peekInstance();
        // Install time is written only while unset, so the first construction after install fixes
        // it and later launches keep it.
        if (adsStorage.isInstallTimeUnset()) {
            adsStorage.setInstallTime(System.currentTimeMillis());
        }

        // Init analytics
        analyticsTracker = new AggregatedEventReporter(adsStorage, AnalyticsHub.getInstance(), LifecycleManager.getInstance());

        // Init ad managers
        headerBidding = new HeaderBidProvider(context);
        bannerManager = new BannerManager(context, headerBidding, this.listener);
        interstitialManager = new MoPubInterstitialController(context, this.listener, LifecycleManager.getInstance(), headerBidding);
        rewardedManager = new MoPubRewardedManager(context, this.listener, LifecycleManager.getInstance());
        nativeManager = new MoPubNativeAdManager(context, this.listener);
        rateController = new AdStateFlow(this, crossPromo, RateManager.getInstance());
        adsAnalytics = new ImpressionRevenueTracker(context, adsStorage.getTracker());
        // Events
        Observable.merge(bannerManager.impressionStream(), interstitialManager.impressionStream(),
                rewardedManager.impressionStream())
                .doOnNext(this::onImpression)
                .subscribe();
        // Must come after bannerManager is assigned, because observeCrashes casts it to
        // BannerManager.
        observeCrashes();

        // Configure
        loadConfig();
        // loadConfig runs first and blocks until a config is applied, so the managers are
        // configured before these subscriptions can deliver events to them.
        observeLifecycle();
        observeConnection();
        observeAdCloses();
    }

    private void onImpression(@NonNull ImpressionData impressionData) throws Exception {
        adsAnalytics.trackImpression(impressionData);
    }

    /**
     * When called from the constructor, config is still null, so the value an error is replaced
     * with is always AdsConfig.createDefault().
     */
    private void loadConfig() {
        ConfigManager configManager = ConfigManager.requireInstance();
        // publish().autoConnect(2) subscribes upstream only once both subscribers below have
        // attached, so both see the same emissions from one registration.
        Observable<AdsConfig> s = configManager.registerConfigAdapter(AdsConfig.class, new AdsConfigDeserializerV1())
                .subscribeOn(Schedulers.computation())
                .onErrorReturnItem(config != null ? config : AdsConfig.createDefault())
                .publish()
                .autoConnect(2);

        // The reference check drops a config that is already applied. When blockingFirst returns
        // the first emission, applyConfig stores it, and this copy is then skipped once it reaches
        // the main thread.
        s.observeOn(AndroidSchedulers.mainThread())
                .filter(newConfig -> newConfig != config)
                .doOnNext(this::applyConfig)
                .subscribe();

        // This blocks the calling thread for up to one second. On timeout, only this subscriber is
        // disposed and the default is applied. The subscriber above stays connected, so a config
        // arriving after two seconds still reaches applyConfig.
        AdsConfig initialConfig = s
                .timeout(1L, TimeUnit.SECONDS)
                .onErrorReturnItem(AdsConfig.createDefault())
                .blockingFirst();
        applyConfig(initialConfig);
    }

    /**
     * Header bidding is updated before the banner and interstitial managers that were built with
     * it. Banner, interstitial and rewarded also receive the isOldUser flag.
     */
    private void applyConfig(@NonNull AdsConfig config) {
        this.config = config;
        headerBidding.updateConfig(config.getHeaderBiddingConfig());
        bannerManager.configure(config.getBannerConfig(), config.isOldUser());
        interstitialManager.updateConfig(config.getInterstitialConfig(), config.isOldUser());
        rewardedManager.updateConfig(config.getRewardedConfig(), config.isOldUser());
        nativeManager.configure(config.getNativeConfig());
        analyticsTracker.setConfig(config.getEventAggregatorConfig());
    }

    @Nullable
    public AnalyticsConfig getAnalyticsConfig() {
        // config is non-null once the constructor returns, because loadConfig always applies
        // either a loaded config or the default.
        return config.getAnalyticsConfig();
    }

    // Watch ANRs
    @NonNull
    private Disposable subscribeAnr() {
        // Subscribed only while the session is in the foreground (see updateSubscriptions). Each
        // watchdog emission triggers trackAnr on the computation scheduler.
        return AnrWatchdog.create()
                .subscribeOn(Schedulers.computation())
                .doOnNext(this::trackAnr)
                .subscribe();
    }

    private void trackAnr(Integer integer) throws Exception {
        // Checks banner, interstitial and rewarded in that order and copies the first showing-ad
        // event as ad_anr. For example, with no banner showing and an interstitial showing, the
        // interstitial's event is used. If none is showing, firstOrError fails and an ad_anr event
        // with type NO_AD replaces it. Device and current screen are added, and blockingGet sends
        // the event synchronously on the watchdog thread. The emitted Integer is not used.
        Observable.just(bannerManager, interstitialManager, rewardedManager)
                .map(AdsListener::getShowingAdEvent)
                .filter(AdsManager::isPresent)
                .map(AdsManager::anrEventFrom)
                .firstOrError()
                .onErrorReturnItem(AnalyticsEvent.create(AdEvent.ad_anr)
                        .put(EventParam.type, AdFormat.NO_AD))
                .map(AdsManager::deviceScreenEnrich)
                .blockingGet()
                .send(AnalyticsHub.getInstance());
    }

    private static boolean isPresent(Optional optional) throws Exception {
        return !optional.isEmpty();
    }

    private static AnalyticsEvent.Builder anrEventFrom(Optional optional) throws Exception {
        return ((AnalyticsEvent) Objects.requireNonNull(optional.getValue())).copy(AdEvent.ad_anr);
    }

    private static AnalyticsEvent deviceScreenEnrich(AnalyticsEvent.Builder builder) throws Exception {
        return builder.put(EventParam.device, Build.DEVICE)
                .put(EventParam.screen, AdEvents.getCurrentScreen())
                .build();
    }

    // Track Crashes
    private void observeCrashes() {
        // A crash candidate is kept in storage under the ad_crash key while banner events report
        // one and removed when they report empty. On the next start it is sent only if the
        // background flag was not set.
        String crashKey = AdEvent.ad_crash.name();

        // Restore stored crash
        Single.just(adsStorage.loadEvent(crashKey))
                .subscribeOn(Schedulers.computation())
                .filter(this::wasInForeground)
                .map(AdsManager::crashEvent)
                .map(AdsManager::adjustEnrich)
                .doOnSuccess(AdsManager::sendEvent)
                .onErrorComplete()
                .subscribe();

        // Store new crashes
        LifecycleManager.observeCurrentSessions()
                .observeOn(Schedulers.computation())
                .switchMap(Session::observeState)
                .skip(LifecycleManager.getSessionTracker().isActive() ? 0L : 1L)
                .map(AdsManager::isSessionActive)
                .distinctUntilChanged()
                .doOnNext(this::setCrashTracking)
                .subscribe();

        ((BannerManager) bannerManager).getEvents()
                .observeOn(Schedulers.io())
                .doOnNext(this::storeCrashEvent)
                .subscribe();
    }

    private boolean wasInForeground(Optional optional) throws Exception {
        return !adsStorage.consumeHasBackgroundEvent();
    }

    private static AnalyticsEvent.Builder crashEvent(Optional optional) throws Exception {
        return optional.isEmpty() ?
                AnalyticsEvent.create(AdEvent.ad_crash)
                        .put(EventParam.type, AdFormat.NO_AD) :
                ((AnalyticsEvent) Objects.requireNonNull(optional.getValue())).copy(AdEvent.ad_crash);
    }

    private static AnalyticsEvent adjustEnrich(AnalyticsEvent.Builder builder) throws Exception {
        return builder.put(EventParam.device, Build.DEVICE)
                .setProvider("adjust").build();
    }

    private static void sendEvent(AnalyticsEvent event) throws Exception {
        AnalyticsHub.getInstance().sendEvent(event);
    }

    /**
     * Accepts the same pair of states as isSessionInForeground, and the two must stay in step.
     */
    private static Boolean isSessionActive(Integer state) throws Exception {
        return state == Session.STARTED || state == Session.RESUMED;
    }

    private void setCrashTracking(Boolean sessionActive) throws Exception {
        adsStorage.setHasBackgroundEvent(!sessionActive);
    }

    private void storeCrashEvent(Optional<AnalyticsEvent> event) throws Exception {
        // An empty Optional removes the stored candidate, so a later launch restores nothing for
        // it.
        if (event.isEmpty()) {
            adsStorage.removeKey(AdEvent.ad_crash.name());
        } else {
            adsStorage.saveEvent(AdEvent.ad_crash.name(), event.getValue());
        }
    }

    private void observeLifecycle() {
        // Lifecycle
        LifecycleManager.observeCurrentSessions()
                .switchMap(Session::observeState)
                .doOnNext(this::onSessionState)
                .map(AdsManager::isSessionInForeground)
                .distinctUntilChanged()
                .doOnNext(this::updateSubscriptions)
                .subscribe();

        LifecycleManager.observeCurrentVisibility()
                .doOnNext(this::onLifecycleChange)
                .subscribe();

        LifecycleManager.observeActivities()
                .filter(AdsManager::isNotAdActivity)
                .doOnNext(this::onActivityEvent)
                .subscribe();
    }

    /**
     * Every session state, including ones the switch ignores, goes to each manager's onSessionState
     * first.
     */
    private void onSessionState(Integer state) throws Exception {
        bannerManager.onSessionState(state);
        interstitialManager.onSessionState(state);
        rewardedManager.onSessionState(state);

        switch (state) {
            case Session.STARTED:
                adsAnalytics.reportDailyRevenue();
                break;
            case Session.FINISHED:
                AdActivities.finishAdActivity();
                break;
        }
    }

    private static Boolean isSessionInForeground(Integer state) throws Exception {
        return state == Session.STARTED || state == Session.RESUMED;
    }

    private void updateSubscriptions(Boolean isForeground) throws Exception {
        if (isForeground) {
            disposables.add(subscribeAnr());
        } else {
            // clear disposes the ANR subscription but leaves the container usable, so the next
            // foreground can add to it again.
            disposables.clear();
        }
    }


    /**
     * Values other than 100 (background) and 101 (foreground) are ignored. Native ads are released
     * alongside closing and loaded alongside showing.
     */
    private void onLifecycleChange(Integer lifecycleEvent) throws Exception {
        switch (lifecycleEvent) {
            case LifecycleManager.APP_BACKGROUND:
                bannerManager.onBackground();
                interstitialManager.onBackground();
                rewardedManager.onBackground();
                nativeManager.release();
                break;
            case LifecycleManager.APP_FOREGROUND:
                bannerManager.onForeground();
                interstitialManager.onForeground();
                rewardedManager.onForeground();
                nativeManager.load();
                break;
        }
    }

    @Override
    public void enableBanners() {
        bannerManager.enableBanners();
    }

    @Override
    public void disableBanners() {
        bannerManager.disableBanners();
    }

    @Override
    public void show(@NonNull final BannerPosition position, @NonNull final FrameLayout container) {
        bannerManager.show(position, container);
    }

    @Override
    public void hide() {
        bannerManager.hide();
    }

    @Override
    public void enableInterstitials() {
        interstitialManager.enableInterstitials();
    }

    @Override
    public void disableInterstitials() {
        interstitialManager.disableInterstitials();
    }

    @NonNull
    @Override
    public Observable<Integer> observeReady() {
        return interstitialManager.observeReady();
    }

    @Override
    public boolean show(@NonNull String screenName) {
        return interstitialManager.show(screenName);
    }

    /**
     * pair.first holds the event code and pair.second the Activity. Ad activities are filtered out so the
     * rewarded and native handlers see app activities only.
     */
    private static boolean isNotAdActivity(Pair pair) throws Exception {
        Activity activity = (Activity) pair.second;
        return AdActivities.isNotAdActivity(activity);
    }

    private void onActivityEvent(Pair pair) throws Exception {
        // Unboxes the event code. Codes other than the six below are ignored.
        int event = (Integer) pair.first;
        switch (event) {
            case LifecycleManager.ACTIVITY_CREATED:
                rewardedManager.onActivityCreated((Activity) pair.second);
                break;
            case LifecycleManager.ACTIVITY_STARTED:
                rewardedManager.onActivityStarted((Activity) pair.second);
                break;
            case LifecycleManager.ACTIVITY_RESUMED:
                // Native ads are attached on resume and detached on pause. The rewarded manager
                // receives all six activity callbacks.
                nativeManager.attach((Activity) pair.second);
                rewardedManager.onActivityResumed((Activity) pair.second);
                break;
            case LifecycleManager.ACTIVITY_PAUSED:
                nativeManager.detach((Activity) pair.second);
                rewardedManager.onActivityPaused((Activity) pair.second);
                break;
            case LifecycleManager.ACTIVITY_STOPPED:
                rewardedManager.onActivityStopped((Activity) pair.second);
                break;
            case LifecycleManager.ACTIVITY_DESTROYED:
                rewardedManager.onActivityDestroyed((Activity) pair.second);
                break;
        }
    }

    private void observeConnection() {
        // Every visibility event first stops the current watch, and only a foreground event starts
        // a new one. This keeps at most one connectivity subscription, and none while in the
        // background.
        LifecycleManager
                .observeCurrentVisibility()
                .doOnNext(this::stopConnectionWatch)
                .filter(AdsManager::isForeground)
                .doOnNext(this::startConnectionWatch)
                .subscribe();
    }

    private void stopConnectionWatch(Integer state) throws Exception {
        if (connectionDisposable != null) {
            connectionDisposable.dispose();
            connectionDisposable = null;
        }
    }

    private static boolean isForeground(Integer state) throws Exception {
        return state == LifecycleManager.APP_FOREGROUND;
    }

    private void startConnectionWatch(Integer state) throws Exception {
        Observable<Boolean> connectionStream = webConnection.checkNetworkRx();
        // This is a skip count, not a time. It is 1 when the network is reported available, which
        // drops the stream's first item, and 0 otherwise, so every item reaches
        // onConnectionChanged.
        long initialDelay = webConnection.isNetworkAvailable() ? 1L : 0L;
        connectionDisposable = connectionStream
                .skip(initialDelay)
                .observeOn(AndroidSchedulers.mainThread())
                .doOnNext(this::onConnectionChanged)
                .subscribe();
    }

    private void onConnectionChanged(Boolean connect) throws Exception {
        AdsLog.logInfo(LogCategory.SDK, "Connection state changed: " + (connect ? "Connected" : "Disconnected"));

        // Banner, interstitial and rewarded are enabled or disabled together. The native manager
        // is not touched.
        bannerManager.setEnabled(connect);
        interstitialManager.setEnabled(connect);
        rewardedManager.setEnabled(connect);
    }

    private void observeAdCloses() {
        // The uptime at each interstitial or rewarded close is passed to the interstitial manager.
        // Both close kinds feed its interval setters.
        interstitialManager.observeReady()
                .filter(AdsManager::isInterstitialClosed)
                .map(AdsManager::interstitialUptime)
                .doOnNext(interstitialManager::setInterstitialInterval)
                .subscribe();

        rewardedManager.observeEvents()
                .filter(AdsManager::isRewardedClosed)
                .map(AdsManager::rewardedUptime)
                .doOnNext(interstitialManager::setRewardedInterval)
                .subscribe();
    }

    private static boolean isInterstitialClosed(Integer state) throws Exception {
        // The value 5 is matched against observeReady states.
        return state == 5;
    }

    private static Long interstitialUptime(Integer state) throws Exception {
        // The state is ignored. SystemClock.uptimeMillis does not advance during deep sleep, so
        // the intervals are measured in awake time.
        return SystemClock.uptimeMillis();
    }

    private static boolean isRewardedClosed(Integer state) throws Exception {
        // The value 5 is matched against the rewarded manager's observeEvents states.
        return state == 5;
    }

    private static Long rewardedUptime(Integer state) throws Exception {
        return SystemClock.uptimeMillis();
    }

    @Override
    public void enable() {
        rewardedManager.enable();
    }

    @Override
    public void disable() {
        rewardedManager.disable();
    }

    @Override
    public Observable<Integer> observeEvents() {
        return rewardedManager.observeEvents();
    }

    @Override
    public boolean isCached() {
        // Because || short-circuits, hasCachedCampaign is called only when no rewarded ad is
        // cached.
        return rewardedManager.isCached() || crossPromo.hasCachedCampaign();
    }

    @Override
    public boolean showAd(@NonNull String screenName) {
        // Shows only through the rewarded manager. The cross-promo campaign counted by isCached is
        // not used here.
        return rewardedManager.showAd(screenName);
    }
}
