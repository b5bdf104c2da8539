/*
 * Sets up MoPub mediation and keeps each mediated network's privacy settings in step with the
 * app's consent state. The constructor builds the SdkConfiguration, including an AdMob extras map
 * that consent updates keep rewriting, and starts MoPub. MoPub's init callback completes
 * initSubject, which sets the static initialized flag and then starts the MoPub, per-network and
 * IAB consent observers plus ad-block detection. Separately, requestAds waits for an Activity from
 * AdActivities to set up rewarded video once. newTagBuilder hands out tag builders seeded with a
 * modules tag.
 */
package com.lorrafen.ads.mediation;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.util.Pair;

import com.lorrafen.ads.AdActivities;
import com.lorrafen.ads.AdsLog;
import com.lorrafen.ads.LogCategory;
import com.lorrafen.ads.analytics.AdEvent;
import com.lorrafen.analytics.AnalyticsHub;
import com.lorrafen.analytics.event.AnalyticsEvent;
import com.lorrafen.config.ConfigManager;
import com.lorrafen.consent.ConsentManager;
import com.lorrafen.consent.model.ConsentState;
import com.lorrafen.lifecycle.LifecycleManager;
import com.lorrafen.lifecycle.session.Session;
import com.ironsource.mediationsdk.IronSource;
import com.mopub.common.MoPub;
import com.mopub.common.SdkConfiguration;
import com.mopub.common.privacy.ConsentStatus;
import com.mopub.common.privacy.MoPubConsentRouter;
import com.mopub.common.privacy.PersonalInfoManager;
import com.mopub.common.util.Reflection;
import com.mopub.mobileads.BidMachineAdapterConfiguration;
import com.mopub.mobileads.GooglePlayServicesAdapterConfiguration;
import com.mopub.mobileads.InMobiGDPR;
import com.mopub.mobileads.InneractiveRouter;
import com.mopub.mobileads.MoPubRewardedVideos;
import com.unity3d.ads.metadata.MetaData;
import com.verizon.ads.VASAds;
import com.vungle.warren.Vungle;
import com.yandex.mobile.ads.MobileAds;

import io.bidmachine.BidMachine;
import io.reactivex.Completable;
import io.reactivex.Observable;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.CompletableSubject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AdsSdkInitializer {

    private final SdkConfiguration sdkConfiguration;
    private final PersonalInfoManager personalInfoManager;

    /**
     * Completed by MoPub's init callback. As a CompletableSubject it replays completion to later
     * subscribers, so the doOnComplete chain and getInitialization callers see it whenever they
     * subscribe.
     */
    private final CompletableSubject initSubject = CompletableSubject.create();
    /**
     * Completes after the first successful rewarded video setup; from then on, requestAds returns
     * an already completed Completable.
     */
    private final CompletableSubject adRequestSignal = CompletableSubject.create();
    private final TagBuilder tagBuilder;

    private final ConsentManager consentManager = ConsentManager.getInstance();

    /**
     * Static, so the flag is shared by all instances; volatile, so isInitialized called on another
     * thread sees the write.
     */
    private static volatile boolean initialized = false;

    private static void markInitialized() throws Exception {
        initialized = true;
    }

    public AdsSdkInitializer(Application application, String adUnitId) {

        // Must run before the SdkConfiguration is built, since that configuration receives this
        // map for the AdMob adapter.
        HashMap<String, String> admobConsent = collectAdmobConsent();

        sdkConfiguration = new SdkConfiguration.Builder(adUnitId)
                .withMediatedNetworkConfiguration(GooglePlayServicesAdapterConfiguration.class.getName(), admobConsent)
                .withAdditionalNetwork(BidMachineAdapterConfiguration.class.getName())
                .build();

        // sdkConfiguration has to be assigned first: it is passed to MoPub here and reused later
        // by initRewardedVideo.
        personalInfoManager = initMoPub(application, sdkConfiguration);

        // Subscribing after initMoPub still works if MoPub has already finished, because the
        // subject remembers its completion. markInitialized runs before initialize, so
        // isInitialized is already true when the observers start.
        initSubject
                .doOnComplete(AdsSdkInitializer::markInitialized)
                .doOnComplete(() -> this.initialize(application))
                .subscribe();


        tagBuilder = new TagBuilder();
        // Added through the key/value overload, which keeps the pair; add(String) filters out
        // key/value pairs.
        tagBuilder.add("modules", "2.11.1");
    }

    /**
     * Runs once, on the thread that completed initSubject, and starts four independent
     * subscriptions.
     */
    private void initialize(Application application) throws Exception {
        observeAdRequests();

        observeConsent();
        observeNetworkConsent(application);
        observeIabConsent(application);
    }

    private PersonalInfoManager initMoPub(Context context, SdkConfiguration adConfig) {
        // initSubject::onComplete serves as MoPub's init-finished listener, and that completion is
        // what triggers initialize.
        MoPub.initializeSdk(context, adConfig, this.initSubject::onComplete);
        return MoPub.getPersonalInformationManager();
    }

    public Completable requestAds(List<String> tags) {
        if (adRequestSignal.hasComplete()) {
            return Completable.complete();
        }

        // Rewarded video setup needs an Activity from AdActivities. Completion is forwarded to
        // adRequestSignal, which every call waits on; a failure is returned to this call only.
        Completable setup = AdActivities.observeActivities()
                .take(1L)
                .doOnNext(this::initRewardedVideo)
                .ignoreElements()
                .doOnComplete(adRequestSignal::onComplete)
                .cache();
        // Subscribing here starts the setup even if the caller never subscribes. cache() makes
        // this subscription and the returned chain share one run. onErrorComplete keeps a failure
        // from reaching RxJava's global error handler.
        setup.onErrorComplete()
                .subscribe();
        // The caller completes once this run and adRequestSignal are both complete. Calls made
        // before the signal completes each start their own setup.
        return setup.andThen(adRequestSignal);
    }

    private void initRewardedVideo(Activity activity) throws Exception {
        // Invokes MoPubRewardedVideos' static initializeRewardedVideo through reflection, passing
        // the Activity and this instance's SdkConfiguration; a thrown exception becomes the error
        // of the setup Completable.
        new Reflection.MethodBuilder(null, "initializeRewardedVideo")
                .setStatic(MoPubRewardedVideos.class)
                .setAccessible()
                .addParam(Activity.class, activity)
                .addParam(SdkConfiguration.class, sdkConfiguration)
                .execute();
    }

    //region Consent
    private void observeConsent() {

        Observable<Integer> observeGdpr = consentManager.observeGdprState();
        Observable<Integer> observeAds = consentManager.observeAdsState();
        Observable<Boolean> observeLat = consentManager.observeLatChanges();
        Observable<ConsentStatus> observeMopub = ConsentStatusSource.create(personalInfoManager);

        // combineLatest emits only after all four sources have produced a value, and then on every
        // change. distinctUntilChanged drops Pairs equal to the previous one, since
        // android.util.Pair compares both members.
        Observable.combineLatest(observeGdpr, observeAds, observeLat, observeMopub, AdsSdkInitializer::combineConsent)
                .distinctUntilChanged()
                .doOnNext(AdsSdkInitializer::logConsent)
                .doOnNext(this::applyConsentToMoPub)
                .subscribeOn(Schedulers.io())
                .subscribe();
    }

    // first: whether consent applies, second: consent state (-1 while limit ad tracking is on)
    private static Pair combineConsent(Integer gdprState, Integer adsState, Boolean isLatEnabled, ConsentStatus mopubState) throws Exception {
        // Example: GDPR state 1, ads state 1 and limit ad tracking off give (true, 1). With limit
        // ad tracking on, the result is (true, -1), which is treated as not consented.
        return new Pair<>(
                (gdprState == 1),
                isLatEnabled ? -1 : adsState);
    }

    private static void logConsent(Pair consent) throws Exception {
        AdsLog.logInfo(LogCategory.SDK, "Sending consent to MoPub: applies=" + consent.first
                + ", consented=" + (((Integer) consent.second) == 1));
    }

    private void applyConsentToMoPub(Pair consent) throws Exception {
        MoPubConsentRouter.setGdprApplies(personalInfoManager, (boolean) consent.first);

        // The current MoPub status is read so that grant or revoke is only called when it differs
        // from the wanted state.
        ConsentStatus mopubStatus = personalInfoManager.getPersonalInfoConsentStatus();
        // Examples: (true, 1) with EXPLICIT_NO grants consent. (true, -1) with EXPLICIT_YES
        // revokes it. (true, 1) with EXPLICIT_YES does nothing. (false, anything) calls
        // requestSyncOverForce instead.
        if ((boolean) consent.first) {
            if (((int) consent.second) == 1
                    && !mopubStatus.equals(ConsentStatus.EXPLICIT_YES)) { //need to consent
                personalInfoManager.grantConsent();
            } else if (((int) consent.second) != 1
                    && !mopubStatus.equals(ConsentStatus.EXPLICIT_NO)) { //need to revoke
                personalInfoManager.revokeConsent();
            }

        } else {
            personalInfoManager.requestSyncOverForce();
        }
    }

    //region Admob
    //extra to be sent on admob request
    private HashMap<String, String> collectAdmobConsent() {
        HashMap<String, String> extras = new HashMap<>();
        // Each consent emission rewrites "npa" in the map returned below, including after
        // the constructor has already used the map.
        ConsentManager.observePersonalizedAdsAllowed()
                .doOnNext(consentGiven -> sendAdmobConsent(extras, consentGiven))
                .subscribeOn(Schedulers.io())
                .subscribe();
        return extras;
    }

    private static void sendAdmobConsent(HashMap extras, Boolean consentGiven) throws Exception {
        // Example: consent given yields npa "0" and refusal yields "1". The value is written both
        // into the extras map and, when one exists, into the adapter's NPA bundle.
        int npa = consentGiven ? 0 : 1;
        AdsLog.logInfo(LogCategory.SDK, "Sending consent to admob: npa=" + npa);

        extras.put("npa", String.valueOf(npa));

        Bundle npaBundle = GooglePlayServicesAdapterConfiguration.getNpaBundle();
        if (npaBundle != null) {
            npaBundle.putString("npa", String.valueOf(npa));
        }
    }
    //endregion

    //region IABs
    private void observeNetworkConsent(final Context context) {
        // Each emission reapplies consent to every listed network on an io thread.
        ConsentManager.observePersonalizedAdsAllowed()
                .doOnNext(consentGiven -> applyNetworkConsent(context, consentGiven))
                .subscribeOn(Schedulers.io())
                .subscribe();
    }

    /**
     * True is read as granted for every network here. The whole sequence repeats on each
     * consent emission.
     */
    private void applyNetworkConsent(Context context, Boolean consentGiven) throws Exception {
        //IronSource
        logBoolConsent("ironsource", consentGiven);
        IronSource.setConsent(consentGiven);

        //unity
        logBoolConsent("unity", consentGiven);
        MetaData gdprConsentMetaData = new MetaData(context);
        gdprConsentMetaData.set("gdpr.consent", consentGiven);
        gdprConsentMetaData.commit();

        //mytarget
        logBoolConsent("mytarget", consentGiven);
        com.belveren.drum.pad.machine.beat.target.common.MyTargetPrivacy.setUserConsent(consentGiven);

        //yandex
        logBoolConsent("yandex", consentGiven);
        MobileAds.setUserConsent(consentGiven);

        //vungle
        logBoolConsent("vungle", consentGiven);
        Vungle.updateConsentStatus(consentGiven ? Vungle.Consent.OPTED_IN : Vungle.Consent.OPTED_OUT, "");

        //inneractive
        logBoolConsent("inneractive", consentGiven);
        InneractiveRouter.setGdprConsent(context, consentGiven);

        //inmobi
        if (consentGiven) {
            InMobiGDPR.grantConsent();
        } else {
            InMobiGDPR.revokeConsent();
        }
        logBoolConsent("inmobi", consentGiven);
    }

    private void logBoolConsent(String network, boolean consent) {
        AdsLog.logInfo(LogCategory.SDK,
                "Sending bool consent to %s: %s", network, consent ? "grant" : "revoke");
    }

    private void observeIabConsent(final Context context) {
        // No scheduler is set, so the work runs on whichever thread observeFullState emits on.
        consentManager.observeFullState()
                .doOnNext(consentState -> applyIabConsent(context, consentState))
                .subscribe();
    }

    private static void applyIabConsent(Context context, ConsentState consentState) throws Exception {
        // One consent string goes to Verizon (under the "iab" key), Inneractive and BidMachine.
        // GDPR applicability goes to Verizon, BidMachine and InMobi, and BidMachine also gets the
        // personalized flag.
        AdsLog.logInfo(LogCategory.SDK,
                "Sending IAB consent to %s: %s [%s]", "verizon",
                (consentState.isGdprApplicable()) ? "applies" : "not applies", consentState.getConsentString());

        //verizon
        Map<String, String> verizonData = new HashMap<>();
        verizonData.put("iab", consentState.getConsentString());
        VASAds.setConsentData(verizonData, consentState.isGdprApplicable());

        //inneractive
        AdsLog.logInfo(LogCategory.SDK,
                "Sending IAB consent to %s: [%s]", "inneractive", consentState.getConsentString());
        InneractiveRouter.setGdprConsentString(context, consentState.getConsentString());

        AdsLog.logInfo(LogCategory.SDK,
                "Sending IAB consent to %s: [%s], Personalized = %s, subjectToGDPR = %s", "bidmachine",
                consentState.getConsentString(), consentState.isPersonalized(), consentState.isGdprApplicable());
        BidMachine.setSubjectToGDPR(consentState.isGdprApplicable());
        BidMachine.setConsentConfig(consentState.isPersonalized(), consentState.getConsentString());

        InMobiGDPR.isGDPRApplicable(consentState.isGdprApplicable());
    }
    //endregion

    //endregion

    //region Ad block detection
    private void observeAdRequests() {
        // Session states are filtered to CLOSED before combining, so the session side only
        // supplies CLOSED. Because AdFillObserver starts with 0, the first closed session produces
        // a check at once. A check passes when the fill state is -1 and the config has been
        // updated. Example: a session closing after load errors, with no received fill, sends one
        // ad_block_detected event. A later change of fill state alone re-runs the check against
        // the last closed session.
        Observable.combineLatest(
                LifecycleManager.observeCurrentSessions()
                        .switchMap(Session::observeState)
                        .filter(AdsSdkInitializer::isSessionClosed),
                AdFillObserver.create().distinctUntilChanged(),
                AdsSdkInitializer::checkAdBlock)
                .filter(AdsSdkInitializer::isTrue)
                .doOnNext(AdsSdkInitializer::logAdBlocked)
                .map(AdsSdkInitializer::createAdBlockEvent)
                .map(AnalyticsEvent.Builder::build)
                .doOnNext(AdsSdkInitializer::sendEvent)
                .doOnError(AdsSdkInitializer::logAdError)
                .subscribe(event -> { }, error -> { });
    }

    private static boolean isSessionClosed(Integer code) throws Exception {
        return code == Session.CLOSED;
    }

    private static Boolean checkAdBlock(Integer sessionState, Integer fillState) throws Exception {
        // sessionState only triggers the check; the result depends on fillState being the ad-block
        // value -1 and on the config having been updated.
        return (fillState.intValue() == -1) && ConfigManager.requireInstance().isConfigUpdated();
    }

    private static boolean isTrue(Boolean value) throws Exception {
        return value;
    }

    private static void logAdBlocked(Boolean adBlocked) throws Exception {
        AdsLog.logDebug(LogCategory.SDK, "potentially Ad blocked");
    }

    private static AnalyticsEvent.Builder createAdBlockEvent(Boolean adBlocked) throws Exception {
        return AnalyticsEvent.create(AdEvent.ad_block_detected);
    }

    private static void sendEvent(AnalyticsEvent event) throws Exception {
        event.send(AnalyticsHub.getInstance());
    }

    private static void logAdError(Throwable error) throws Exception {
        AdsLog.logError(LogCategory.SDK, "Error on AdRequestMonitoring", error);
    }
    //endregion

    public static boolean isInitialized() {
        return initialized;
    }

    public Completable getInitialization() {
        // Completes when MoPub reports that initialization has finished; subscribers arriving
        // later complete immediately.
        return initSubject;
    }

    public TagBuilder.Builder newTagBuilder() {
        // Builders from here put the shared tags, including the modules tag added in the
        // constructor, in front of their own.
        return tagBuilder.newBuilder();
    }

}
