/*
 * Process-wide singleton that keeps consent, GDPR and limit-ad-tracking (LAT) state in the fields
 * it inherits, and exposes them as Rx streams. The constructor wires the detectors, server sync,
 * analytics and presenter. It then tries a server send, subscribes to session and visibility
 * events, and starts the IAB string pipeline. The acquire methods decide whether to show UI
 * directly, reuse locked detection values or detect first. onConsentStateChanged records each
 * answer and, once consent holds, marks GDPR as passed, unlocks and sends.
 */
package com.lorrafen.consent;

import static com.lorrafen.consent.log.ConsentLog.logConfig;
import static com.lorrafen.consent.log.ConsentLog.logConfigFormatted;
import static com.lorrafen.consent.log.ConsentLog.logFine;
import static com.lorrafen.consent.log.ConsentLog.logFineFormatted;
import static com.lorrafen.consent.log.ConsentLog.logInfo;
import static com.lorrafen.consent.log.ConsentLog.logInfoFormatted;
import static com.lorrafen.consent.log.ConsentLog.logSevereThrowable;
import static com.lorrafen.consent.utils.ConsentStatusNames.getConsentStatusName;
import static com.lorrafen.consent.utils.ConsentStatusNames.getGdprAppliesName;
import static java.util.Objects.requireNonNull;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.util.Pair;
import androidx.fragment.app.FragmentActivity;

import com.lorrafen.consent.analytics.ConsentAnalytics;
import com.lorrafen.consent.browser.ConsentBrowserActivity;
import com.lorrafen.consent.detection.GdprStateDetector;
import com.lorrafen.consent.detection.LimitAdTrackingDetector;
import com.lorrafen.consent.flow.AbstractConsentFlow;
import com.lorrafen.consent.flow.DialogConsentFlow;
import com.lorrafen.consent.iab.IabConsentParser;
import com.lorrafen.consent.iab.SubjectToGdpr;
import com.lorrafen.consent.model.ConsentState;
import com.lorrafen.consent.network.ConsentSyncManager;
import com.lorrafen.consent.settings.ConsentFields;
import com.lorrafen.consent.utils.ActivityAwaiter;
import com.lorrafen.lifecycle.LifecycleManager;
import com.lorrafen.lifecycle.session.Session;
import com.lorrafen.utils.AppInfo;
import com.lorrafen.web.NetworkClient;
import com.lorrafen.web.identity.IdentityManager;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.Single;
import io.reactivex.SingleSource;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.subjects.BehaviorSubject;

public class ConsentManager extends ConsentFields {
    /**
     * volatile makes the double-checked locking in initialize publish a fully built instance.
     */
    private static volatile ConsentManager INSTANCE;

    public static ConsentManager getInstance() {
        // This throws NullPointerException until initialize has run.
        return requireNonNull(INSTANCE);
    }

    public static ConsentManager initialize(Context context) {
        if (INSTANCE == null) {
            synchronized (ConsentManager.class) {
                if (INSTANCE == null) {
                    INSTANCE = new ConsentManager(requireNonNull(context));
                }
            }
        }
        return INSTANCE;
    }

    private final CompositeDisposable disposables = new CompositeDisposable();
    /**
     * BehaviorSubjects replay their latest value, and combineLatest emits nothing until every
     * source has one. latSubject only gets a value after the first foreground LAT detection.
     */
    private final BehaviorSubject<String> iabStringSubject = BehaviorSubject.create();
    private final BehaviorSubject<Boolean> latSubject = BehaviorSubject.create();

    private final NetworkClient webClient;
    private final ConsentSyncManager serverClient;
    private final IabConsentParser iabParser;
    private final ConsentAnalytics consentAnalytics;
    private final GdprStateDetector gdprDetector;
    private final LimitAdTrackingDetector latDetector;
    private final ConsentPresenter presenter;
    /**
     * Each acquireConsentWithUi call replaces this controller. When it is null, showConsentUi
     * creates a DialogConsentFlow and keeps it.
     */
    private AbstractConsentFlow uiController;

    private ConsentManager(Context context) {
        super(context);

        logInfoFormatted("Consent %s state: %s", "consent_easy", getConsentStatusName(consentEasyState.get()));
        logInfoFormatted("Consent %s state: %s", "consent_ads", getConsentStatusName(consentAdsState.get()));

        webClient = NetworkClient.getInstance(context);
        serverClient = new ConsentSyncManager(context, webClient, consentSent, gdprDetection);
        iabParser = new IabConsentParser(context);
        consentAnalytics = new ConsentAnalytics(consentEasyState, consentAdsState, limitAdTracking, gdprState, gdprDetection);
        gdprDetector = new GdprStateDetector(serverClient, webClient, consentAnalytics, gdprState, gdprPassed);
        latDetector = new LimitAdTrackingDetector(IdentityManager.getInstance(), limitAdTracking, gdprPassed, consentAnalytics);
        presenter = new ConsentPresenter(context, gdprState, limitAdTracking, consentEasyState, consentAdsState,
                gdprPassed, consentAdsVisible, consentAnalytics);

        // These calls come last because isConsentAcquired reads the presenter and the send uses
        // serverClient, both assigned above.
        sendConsentIfNeeded();
        subscribeLifecycle();
        observeIabString();
    }

    public static Observable<Boolean> consentObservable() {
        return getInstance().observeConsentUpdates();
    }

    public static Observable<Boolean> observePersonalizedAdsAllowed() {
        // This emits nothing until latSubject has received a LAT value from a foreground
        // transition.
        return Observable.combineLatest(
                getInstance().observeGdprState(),
                getInstance().observeAdsState(),
                getInstance().observeLatChanges(),
                ConsentManager::isPersonalizedAdsAllowed)
                .distinctUntilChanged();
    }

    /**
     * The name the ads part asks for: the same stream as observePersonalizedAdsAllowed (true when
     * personalized ads are allowed).
     */
    public static Observable<Boolean> observePersonalizedAdsConsent() {
        return observePersonalizedAdsAllowed();
    }

    /**
     * Personalized ads are allowed only without LAT, and when both states are 1 or the first is -1. For
     * example (1,1,false) gives true, (1,0,false) gives false and (-1,0,true) gives false.
     */
    private static Boolean isPersonalizedAdsAllowed(Integer gdprState, Integer adsState, Boolean isLatEnabled) throws Exception {
        return !isLatEnabled && ((gdprState == 1 && adsState == 1) || gdprState == -1);
    }

    public Observable<Boolean> observeConsentUpdates() {
        // The combiner ignores its four values and re-reads isConsentAcquired, so the streams only
        // act as triggers. A change in the presenter's awaiting flag alone does not cause an
        // emission.
        return Observable.combineLatest(consentEasyState.asObservable(), consentAdsState.asObservable(),
                limitAdTracking.asObservable(), gdprState.asObservable(),
                this::checkConsentStatus)
                .distinctUntilChanged()
                .doOnNext(ConsentManager::logConsentUpdate);
    }

    private Boolean checkConsentStatus(Integer easyState, Integer adsState, Boolean lat, Integer gdprState) throws Exception {
        return isConsentAcquired();
    }

    private static void logConsentUpdate(Boolean hasConsent) throws Exception {
        logFineFormatted("Consent update to: %s", hasConsent);
    }

    public Observable<Integer> observeGdprState() {
        return gdprState.asObservable();
    }

    public Observable<Integer> observeAdsState() {
        return consentAdsState.asObservable();
    }

    public Observable<Boolean> observeLatChanges() {
        return latSubject;
    }

    public Observable<ConsentState> observeFullState() {
        return Observable.combineLatest(
                observeGdprState(),
                observeLatChanges(),
                iabStringSubject,
                observeAdsState(),
                ConsentManager::buildConsentState);
    }

    private static ConsentState buildConsentState(Integer gdprState, Boolean isLatEnabled, String iabString, Integer adsState) throws Exception {
        // The first field follows the same rule as isPersonalizedAdsAllowed. The second is true
        // unless gdprState is -1 and LAT is off. For example, (0, false, "x", 1) gives (false,
        // true, "x").
        return new ConsentState(
                !isLatEnabled && ((gdprState == 1 && adsState == 1) || gdprState == -1),
                gdprState != -1 || isLatEnabled,
                iabString);
    }

    public void onConsentStateChanged(String type, int newState) {
        logInfoFormatted("Consent %s state update: %s", type, getConsentStatusName(newState));

        // An unknown type stores nothing but still runs the acquired check below.
        switch (type) {
            case "consent_easy":
                consentEasyDate.set(System.currentTimeMillis());
                consentEasyState.set(newState);
                // Clearing consentSent lets sendConsentIfNeeded upload the new answer.
                consentSent.set(false);
                break;
            case "consent_ads":
                consentAdsDate.set(System.currentTimeMillis());
                consentAdsState.set(newState);
                consentSent.set(false);
                break;
        }

        if (isConsentAcquired()) {
            // Screens-closed analytics fire only on the first pass: 1 for consent_easy, 2 for any
            // other type.
            if (!gdprPassed.get()) {
                consentAnalytics.sendScreensClosed(type.equals("consent_easy") ? 1 : 2);
            }
            gdprPassed.set(true);
            // Clearing the lock means a later acquire run detects values afresh instead of reusing
            // the fixed ones.
            updateLock.set(false);
            sendConsentIfNeeded();
        }
    }

    public com.lorrafen.consent.analytics.ConsentAnalytics getConsentAnalytics() {
        return consentAnalytics;
    }

    /**
     * Passing a null controller makes showConsentUi fall back to a DialogConsentFlow.
     */
    public Observable<Boolean> acquireConsent(@NonNull FragmentActivity activity, boolean forcePrompt) {
        return acquireConsentWithUi(activity, null, forcePrompt);
    }

    public Observable<Boolean> acquireConsentWithUi(@NonNull FragmentActivity activity, AbstractConsentFlow uiController, boolean forcePrompt) {
        logFineFormatted("acquireConsentAsObservable force: %s, UiController %s", forcePrompt, uiController);

        this.uiController = uiController;

        // A forced prompt skips the gdprPassed shortcut, though showConsentUi still does nothing
        // if consent is already acquired.
        if (forcePrompt) {
            showConsentUi(activity);
            return consentObservable()
                    .doOnDispose(presenter::reset);
        }

        if (gdprPassed.get()) return consentObservable();
        // The lock is set by applyFixedValues. Here the stored detection results are copied into
        // the live state instead of detecting again.
        if (updateLock.isSet() && updateLock.get()) {
            logConfigFormatted("Applying fixed values: Applies %s and Lat %s", getGdprAppliesName(gdprStateFixed.get()), limitAdTrackingFixed.get());
            gdprState.set(gdprStateFixed.get());
            limitAdTracking.set(limitAdTrackingFixed.get());
            showConsentUi(activity);
            return consentObservable()
                    .doOnDispose(presenter::reset);
        } else {
            // LAT and GDPR detection run together. Saving the results and showing UI happen on the
            // main thread because showConsentUi may start an activity. The stream then becomes the
            // consent updates.
            return observeFixedValues()
                    .observeOn(AndroidSchedulers.mainThread())
                    .doOnSuccess(this::applyFixedValues)
                    .doOnSuccess(p -> {
                        showConsentFor(activity, p);
                    })
                    .flatMapObservable(ConsentManager::acquireAfterIab)
                    .doOnDispose(presenter::reset);
        }

    }

    private void showConsentFor(FragmentActivity activity, Pair<Boolean, Integer> p) throws Exception {
        showConsentUi(activity);
    }

    private static ObservableSource<Boolean> acquireAfterIab(Pair<Boolean, Integer> p) throws Exception {
        return consentObservable();
    }

    private void subscribeLifecycle() {
        // Each started session retries the server send. Only sessions after GDPR has passed go on
        // to the re-prompt check.
        LifecycleManager.observeCurrentSessions()
                .filter(ConsentManager::isSessionStarted)
                .doOnNext(this::refreshConsentOnSession)
                .filter(this::isGdprPassed)
                .doOnNext(this::onSessionStarted)
                .subscribe();

        // Each return to the foreground re-detects LAT and pushes it into latSubject, the only
        // place the shown code feeds that subject.
        LifecycleManager.observeCurrentVisibility()
                .filter(ConsentManager::isForeground)
                .flatMap(this::refreshLatSync)
                .doOnNext(ConsentManager::logLatUpdate)
                .doOnNext(latSubject::onNext)
                .subscribe();
    }

    private static boolean isSessionStarted(Session session) throws Exception {
        return session.getState() == Session.STARTED;
    }

    private void refreshConsentOnSession(Session session) throws Exception {
        sendConsentIfNeeded();
    }

    private boolean isGdprPassed(Session session) throws Exception {
        return gdprPassed.get();
    }

    private void onSessionStarted(Session session) throws Exception {
        requestConsentIfNeeded();
    }

    private static boolean isForeground(Integer appState) throws Exception {
        return appState == LifecycleManager.APP_FOREGROUND;
    }

    private ObservableSource<Boolean> refreshLatSync(Integer appState) throws Exception {
        return latDetector.detect().toObservable();
    }

    private static void logLatUpdate(Boolean lat) throws Exception {
        logFine("Realtime LAT update on App state: " + lat);
    }

    private void requestConsentIfNeeded() {
        logConfig("Checking on session start");

        // An ads state of 0 counts as no ads answer in isConsentAcquired. In that case detection
        // reruns, the first available activity is awaited, and the UI is shown on the main thread.
        if (consentAdsState.get() == 0) {
            observeFixedValues()
                    .doOnSuccess(this::applyFixedValues)
                    .flatMap(ConsentManager::awaitActivity)
                    .observeOn(AndroidSchedulers.mainThread())
                    .doOnSuccess(this::showConsentUi)
                    .doOnError(ConsentManager::logLatError)
                    .subscribe();
        } else if (consentSent.get()) {
            // Here detection runs only for its side effects; the zipped pair is not applied or
            // stored.
            observeFixedValues().subscribe();
        }
    }

    private static SingleSource<Activity> awaitActivity(Pair<Boolean, Integer> p) throws Exception {
        return ActivityAwaiter.getActivityOnce();
    }

    private static void logLatError(Throwable e) throws Exception {
        logSevereThrowable("Error on LAT & GDPR state update", e);
    }

    private void applyFixedValues(Pair<Boolean, Integer> p) {
        logConfigFormatted("Fixing Applies %s and Lat %s", getGdprAppliesName(p.second), p.first);
        // With the lock set, the next acquireConsentWithUi reuses these values rather than
        // detecting again.
        updateLock.set(true);
        limitAdTrackingFixed.set(p.first);
        gdprStateFixed.set(p.second);
    }

    private void showConsentUi(@NonNull Activity activity) {
        logConfig("Show consent UI");
        if (isConsentAcquired()) {
            logConfig("Consent is acquired. Ignore show");
            return;
        }

        // Only a ConsentActivity gets the presenter attached. Any other activity launches one with
        // the force action, whose onCreate calls back in with forcePrompt true and itself as the
        // activity.
        if (activity instanceof ConsentActivity) {
            if (uiController == null) {
                uiController = new DialogConsentFlow(activity);
            }
            presenter.attach((ConsentActivity) activity, uiController);
        } else {
            logConfig("Start consent acquiring with new Activity");
            Intent intent = new Intent(activity, ConsentActivity.class);
            intent.setAction("com.lorrafen.consent.ACTION_FORCE_ACQUIRE");
            activity.startActivity(intent);
        }
    }

    private Single<Pair<Boolean, Integer>> observeFixedValues() {
        // The pair is (LAT, GDPR state), and the Single fails if either detection fails.
        return Single.zip(latDetector.detectAndLog(), gdprDetector.detectGdprState(), Pair::new);
    }

    private void observeIabString() {
        // This emits only once latSubject has a value. The parser receives the string together
        // with its GDPR flag, and iabStringSubject then feeds observeFullState.
        Observable.combineLatest(gdprState.asObservable(), consentAdsState.asObservable(), observeLatChanges(), consentIabString.asObservable(),
                ConsentManager::buildIabConsent)
                .doOnNext(ConsentManager::logIabString)
                .doOnNext(iabParser::applyConsent)
                .map(ConsentManager::extractIabString)
                .doOnNext(iabStringSubject::onNext)
                .doOnError(ConsentManager::logIabError)
                .subscribe();
    }

    private static Pair<String, SubjectToGdpr> buildIabConsent(Integer gdprState, Integer adsState, Boolean isLatEnabled, String iabString) throws Exception {
        SubjectToGdpr gdpr;
        // For example, gdpr 1, ads 1, LAT off gives Enabled with the stored string. gdpr 0, ads 1,
        // LAT off gives Disabled with "". LAT on always gives Enabled with "".
        if (gdprState == 1 || isLatEnabled) {
            gdpr = SubjectToGdpr.CMPGDPREnabled;
        } else {
            gdpr = SubjectToGdpr.CMPGDPRDisabled;
        }

        if (gdprState == 1 && adsState == 1 && !isLatEnabled) {
            return new Pair<>(iabString, gdpr);
        } else {
            return new Pair<>("", gdpr);
        }
    }

    private static void logIabString(Pair consent) throws Exception {
        logFineFormatted("IABConsent string provide: %s", consent.first);
    }

    private static String extractIabString(Pair consent) throws Exception {
        return (String) consent.first;
    }

    private static void logIabError(Throwable e) throws Exception {
        logSevereThrowable("Error on IABConsent string changer", e);
    }

    // Ads consent is only required where GDPR applies without LAT, or while the presenter awaits it
    private boolean isConsentAcquired() {
        boolean easy = consentEasyState.get() == 1;
        boolean ads = consentAdsState.get() != 0;

        // When LAT is on or GDPR is not 1, and the presenter is not awaiting ads, only easy is
        // required; otherwise both are. For example, easy 1, ads 0, LAT off gives false with gdpr
        // 1 and true with gdpr 0.
        return (limitAdTracking.get() || gdprState.get() != 1) && !presenter.isAwaitingAds() ? easy : easy && ads;
    }

    private void resetConsent() {
        // Clearing drops any in-flight send or connectivity wait before the forced resend.
        disposables.clear();
        consentSent.set(false);
        sendConsentIfNeeded();
    }

    private void sendConsentIfNeeded() {
        if (!isConsentAcquired()) return;
        if (consentSent.get()) return;
        // Clearing first keeps at most one pending send or connectivity wait at a time.
        disposables.clear();
        if (!webClient.isNetworkAvailable()) {
            // While offline, it waits for a true connectivity value and re-enters, which then
            // takes the send branch. consentSent is not set in this method; serverClient received
            // that field at construction.
            disposables.add(webClient.checkNetworkRx()
                    .filter(ConsentManager::isConnected)
                    .doOnNext(ConsentManager::logConnected)
                    .doOnNext(this::onConnectivityChanged)
                    .doOnError(ConsentManager::logConnectivityError)
                    .subscribe());
        } else {
            logInfo("Sending consent to server");

            // The response value is discarded; only completion, which triggers the sent analytics,
            // and errors matter.
            Disposable sending = serverClient.requestConsent(this)
                    .ignoreElement()
                    .doOnComplete(consentAnalytics::sendConsentSent)
                    .doOnError(ConsentManager::logSendError)
                    .doOnDispose(ConsentManager::logSendDisposed)
                    .doOnSubscribe(ConsentManager::logSendSubscribed)
                    .subscribe();

            disposables.add(sending);
        }
    }

    private static boolean isConnected(Boolean connected) throws Exception {
        return connected;
    }

    private static void logConnected(Boolean connected) throws Exception {
        logFine("Connected to Internet");
    }

    private void onConnectivityChanged(Boolean connected) throws Exception {
        sendConsentIfNeeded();
    }

    private static void logConnectivityError(Throwable e) throws Exception {
        logSevereThrowable("Error on Connectivity observable", e);
    }

    private static void logSendError(Throwable e) throws Exception {
        logSevereThrowable("Sending to server failed", e);
    }

    private static void logSendDisposed() throws Exception {
        logFine("Sending to server disposed");
    }

    private static void logSendSubscribed(Disposable disposable) throws Exception {
        logFine("Sending to server subscribed");
    }

    public void clearSettings() {
        // Clearing delegates to the settings store inherited from ConsentFields.
        settings.clear();
    }

    /**
     * Applies the privacy policy and terms revisions provided by the application.
     * The local revisions are only initialised when they are not set yet.
     */
    public void saveRevisions(String pp, String terms) {
        // The first call makes the local and server revisions equal, so the sync methods see no
        // change. For example, save("a") and later save("b") leave local "a" and server "b", and
        // syncPrivacyPolicyRevision then copies "b" and resets consent.
        if (!lPpRev.isSet()) {
            lPpRev.set(pp);
        }
        sPpRev.set(pp);

        if (!lTermsRev.isSet()) {
            lTermsRev.set(terms);
        }
        sTermsRev.set(terms);
    }

    public void openSetupPanel(@Nullable Runnable onClose) {
        final Activity activity = LifecycleManager.getActivityTracker().getResumedActivity();
        // When no activity is resumed, nothing opens and onClose is never passed on.
        if (activity != null) {
            String url;
            // The setup panel URL depends on whether the device counts as being in the EU region.
            if (AppInfo.isEuRegion(activity)) {
                url = "https://new.vendor.example/setup-panel";
            } else {
                url = "https://vendor.example/setup-panel";
            }
            ConsentBrowserActivity.open(activity, onClose, url);
        }
    }

    public void syncPrivacyPolicyRevision() {
        // TextUtils.equals treats two nulls as equal. A differing server revision becomes local
        // and forces consent to be re-sent.
        if (sPpRev.isSet() && !TextUtils.equals(sPpRev.get(), lPpRev.get())) {
            lPpRev.set(sPpRev.get());
            resetConsent();
        }
    }

    public void syncTermsRevision() {
        // This mirrors the privacy policy sync: a differing terms revision becomes local and
        // triggers resetConsent.
        if (sTermsRev.isSet() && !TextUtils.equals(sTermsRev.get(), lTermsRev.get())) {
            lTermsRev.set(sTermsRev.get());
            resetConsent();
        }
    }
}
