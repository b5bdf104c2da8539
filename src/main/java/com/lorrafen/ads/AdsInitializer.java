/*
 * Sets up the ad stack once per process and exposes static controls that forward to the AdsManager
 * singleton. The first init call runs core setup, switches off YandexMetrica location tracking and
 * statistics sending, and creates event storage. It then waits for the first granted consent
 * before running initAll, which builds the analytics, network and AdsManager pieces and then the
 * mediation SDKs. Every caller, first or later, gets the same shared Completable. The setter and
 * query methods need init's Completable to have completed, because AdsManager.getInstance() is set
 * only inside initAll.
 */
package com.lorrafen.ads;

import android.app.Application;

import androidx.annotation.NonNull;

import com.lorrafen.ads.analytics.AdEvents;
import com.lorrafen.ads.analytics.ScreenshotObserver;
import com.lorrafen.ads.analytics.SessionTracker;
import com.lorrafen.ads.mediation.AdsSdkInitializer;
import com.lorrafen.ads.network.NetworkManager;
import com.lorrafen.ads.events.EventStorage;
import com.lorrafen.consent.ConsentManager;
import com.facebook.ads.AudienceNetworkAds;
import com.yandex.metrica.YandexMetrica;

import io.reactivex.Completable;
import io.reactivex.Observable;
import io.reactivex.subjects.CompletableSubject;

import java.lang.reflect.Method;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;

public final class AdsInitializer {

    /**
     * getAndSet on this flag lets only the first caller run the setup, even when several threads
     * call init at once.
     */
    @NonNull
    private static final AtomicBoolean initialized = new AtomicBoolean();

    /**
     * A CompletableSubject keeps its terminal event, so a caller that subscribes after init
     * finished still gets completion or the error.
     */
    @NonNull
    private static final CompletableSubject initResult = CompletableSubject.create();

    @NonNull
    public static Completable init(@NonNull Application application,
                                        @NonNull String unitId) {
        Objects.requireNonNull(application);
        Objects.requireNonNull(unitId);

        // Later calls skip all setup and ignore their arguments, so the unitId from the first call
        // is the one used.
        if (initialized.getAndSet(true)) {
            return initResult;
        }

        AdsInitializer.initCore(application);
        YandexMetrica.setLocationTracking(application, false);
        YandexMetrica.setStatisticsSending(application, false);

        // Storage is created here with the application, ahead of consent, because the AdsManager
        // constructor reads it through EventStorage.peekInstance() without a context.
        EventStorage.getInstance(application);

        // filter passes only true values and take(1) stops after the first one, so initAll runs at
        // most once. ignoreElements turns that into a Completable that finishes after the first
        // grant. If initAll throws, the error flows to doOnError, which fails initResult. The
        // empty error consumer in subscribe keeps RxJava from reporting the error as unhandled. If
        // consent is never granted, initResult never completes.
        ConsentManager.consentObservable()
                .filter(AdsInitializer::isConsentGranted)
                .take(1L)
                .ignoreElements()
                .doOnComplete(() -> initAll(application, unitId))
                .doOnComplete(initResult::onComplete)
                .doOnError(AdsInitializer::onInitError)
                .subscribe(() -> { }, error -> { });

        return initResult;
    }

    /**
     * Unboxes each consent value emitted by ConsentManager.consentObservable().
     */
    private static boolean isConsentGranted(Boolean granted) throws Exception {
        return granted;
    }

    /**
     * The mediation routers are started last, after AdsManager.init has built the singleton.
     */
    private static void initAll(Application application, String unitId) throws Exception {
        AdsSdkInitializer listener = new AdsSdkInitializer(application, unitId);

        SessionTracker.init(application);
        ScreenshotObserver.init(application);
        NetworkManager.init(application);
        AdsManager.init(application, listener);

        AudienceNetworkAds.isInAdsProcess(application);
        AudienceNetworkAds.initialize(application);
        AdsInitializer.initIqZone();
        AdsInitializer.initAppLovin();
    }

    /**
     * Logs the failure, then fails the shared subject so every caller of init sees the same error.
     */
    private static void onInitError(Throwable error) throws Exception {
        AdsLog.logError(LogCategory.SDK, error.getMessage(), error);
        initResult.onError(error);
    }

    public static void setUserSegment(@NonNull String segment) {
        AdEvents.trackScreen(segment);
    }

    public static void enableBanners() {
        AdsManager.getInstance().enableBanners();
    }

    public static void disableBanners() {
        AdsManager.getInstance().disableBanners();
    }

    public static void enableInterstitials() {
        AdsManager.getInstance().enableInterstitials();
    }

    public static void disableInterstitials() {
        AdsManager.getInstance().disableInterstitials();
    }

    public static void enableRewarded() {
        AdsManager.getInstance().enable();
    }

    public static void disableRewarded() {
        AdsManager.getInstance().disable();
    }

    /**
     * Emits the rewarded manager's integer states. AdsManager treats state 5 from this stream as a
     * close.
     */
    @NonNull
    public static Observable<Integer> rewardedStates() {
        return AdsManager.getInstance().observeEvents();
    }

    public static boolean isRewardedReady() {
        return AdsManager.getInstance().isCached();
    }

    /**
     * Returns the interstitial manager's own result for the given screen tag.
     */
    public static boolean showInterstitial(@NonNull String screenTag) {
        return AdsManager.getInstance().show(screenTag);
    }

    private static void initCore(@NonNull Application application) {
        com.belveren.drum.pad.machine.beat.target.common.MyTargetManager
                .initSdk(application);
    }

    /**
     * The router is looked up by name and its static no-argument init is invoked, so it is
     * optional at runtime. Any exception is swallowed, whether the class or method is missing or
     * init itself fails.
     */
    private static void initIqZone() {
        try {
            Class<?> iqZoneRouter = Class.forName("com.lorrafen.ads.IQZoneRouter");
            Method init = iqZoneRouter.getMethod("init");
            init.invoke(null);
        } catch (Exception ignored) {
            // No mediation. Its okay
        }
    }

    /**
     * Same optional reflective start as initIqZone, for a different router class.
     */
    private static void initAppLovin() {
        try {
            Class<?> iqZoneRouter = Class.forName("com.mopub.mobileads.AppLovinRouter");
            Method init = iqZoneRouter.getMethod("init");
            init.invoke(null);
        } catch (Exception ignored) {
            // No mediation. Its okay
        }
    }
}
