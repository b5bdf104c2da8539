/*
 * Keeps a locally stored JSON config current. The single instance fills the stored config from a
 * bundled default when it is empty. Once consent is first reported as given, it refreshes at once
 * if the saved config belongs to another app version, then on each new session and each regained
 * connection. A refresh waits for identity IDs, starts a Firebase Remote Config sync and requests
 * the config. On success it sends the adid once and requests the cross-promo config. Callers
 * register a Gson deserializer per type and receive a parsed object each time a non-empty config
 * is stored.
 */
package com.lorrafen.config;

import static android.os.SystemClock.elapsedRealtime;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializer;

import com.lorrafen.config.events.ConfigLoadTracker;
import com.lorrafen.config.firebase.FirebaseConfigFetcher;
import com.lorrafen.config.log.ConfigLogger;
import com.lorrafen.config.request.ConfigRequestSender;
import com.lorrafen.consent.ConsentManager;
import com.lorrafen.lifecycle.LifecycleManager;
import com.lorrafen.lifecycle.session.Session;
import com.lorrafen.web.NetworkClient;
import com.lorrafen.web.identity.IdentityManager;

import io.reactivex.Completable;
import io.reactivex.CompletableSource;
import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class ConfigManager {
    private final ConfigPrefs prefs;
    private final NetworkClient webManager;

    private final ConfigLoadTracker timings;

    /**
     * Milliseconds from elapsedRealtime. lastConfigRequest drives the 10 s throttle in
     * requestConfigUpdate and is the start time given to trackConfigLoaded; lastCrossPromoRequest
     * is the start time for trackCrossPromoLoaded.
     */
    private long lastConfigRequest;
    private long lastCrossPromoRequest;

    /**
     * Handles to the current config, cross-promo and connectivity subscriptions; each is also
     * added to disposables, which is cleared when the app goes to the background.
     */
    private Disposable configDisposable;
    private Disposable crossPromoDisposable;
    private Disposable connectivityDisposable;

    /**
     * configUpdated turns away further requests for the rest of a session once a config request
     * succeeds, and each session start resets it; adidSent is never reset, so once set, sendAdid
     * returns early for the life of the instance.
     */
    private boolean configUpdated;
    private boolean adidSent;

    private final CompositeDisposable disposables = new CompositeDisposable();
    /**
     * Every deserializer registered so far, keyed by model type; addAdapter locks this map while
     * rebuilding gson from it.
     */
    private final HashMap<Type, JsonDeserializer> deserializers = new HashMap<>();

    /**
     * Null until the first adapter is registered; parsing while it is null throws
     * IllegalStateException into the consumer's stream.
     */
    private Gson gson;
    private final ConfigRequestSender configLoader;
    private final DefaultConfigLoader defaultConfig;

    /**
     * volatile, so the double-checked locking in getInstance hands other threads a fully
     * constructed instance.
     */
    private static volatile ConfigManager instance;

    public static ConfigManager requireInstance() {
        Objects.requireNonNull(instance);
        return instance;
    }

    /**
     * Double-checked locking: only the call that creates the instance needs a non-null context;
     * later calls return the existing instance and ignore the argument.
     */
    public static ConfigManager getInstance(Context context) {
        if (instance == null) {
            synchronized (ConfigManager.class) {
                if (instance == null) {
                    Objects.requireNonNull(context);
                    instance = new ConfigManager(context);
                }
            }
        }
        return instance;
    }

    /**
     * Construction already subscribes to startup, so creating the singleton fills in the default
     * config and starts waiting for consent.
     */
    private ConfigManager(Context context) {
        prefs = new ConfigPrefs(context);

        timings = new ConfigLoadTracker();

        webManager = NetworkClient.getInstance(context);
        configLoader = new ConfigRequestSender(context, webManager, prefs);
        defaultConfig = new DefaultConfigLoader(context, prefs);

        subscribeToStartup(context);
    }

    /**
     * ensureDefaultConfig runs regardless of consent. take(1) lets only the first true consent
     * value call startUpdates, so later consent changes, including withdrawal, neither stop nor
     * restart updates.
     */
    private void subscribeToStartup(Context context) {
        ensureDefaultConfig();

        ConsentManager.consentObservable()
                      .filter(consented -> isConsentGiven(consented))
                      .take(1L)
                      .ignoreElements()
                      .doOnComplete(() -> startUpdates())
                      .subscribe();
    }

    private static boolean isConsentGiven(Boolean consented) throws Exception {
        return consented;
    }

    /**
     * Runs once. A saved config stored for another app version forces an immediate request;
     * otherwise requests come only from the session and connectivity observers started next.
     */
    private void startUpdates() throws Exception {
        if (!prefs.isConfigVersionCurrent()) {
            //request config update if the saved config belongs to another app version
            requestConfigUpdate();
        }

        logSavedConfig();

        observeAppState();
        observeConnectivity();
    }

    public boolean isConfigUpdated() {
        return configUpdated;
    }

    /**
     * Only an empty stored value loads the bundled default. A non-empty value is filtered out and
     * the chain keeps waiting, so the default is written when the stored config first reads as
     * empty.
     */
    private void ensureDefaultConfig() {
        prefs.getConfig()
             .filter(TextUtils::isEmpty)
             .take(1L)
             .firstOrError()
             .flatMapCompletable(this::useDefaultConfig)
             .doOnComplete(ConfigManager::logDefaultConfigEnsured)
             .doOnError(ConfigManager::logDefaultConfigError)
             .subscribe();
    }

    private CompletableSource useDefaultConfig(String s) throws Exception {
        return defaultConfig.loadDefaultConfig();
    }

    private static void logDefaultConfigEnsured() throws Exception {
        ConfigLogger.logConfig("Default config ensured");
    }

    private static void logDefaultConfigError(Throwable error) throws Exception {
        ConfigLogger.logErrorWithThrowable("Error on default config", error);
    }

    /**
     * Shared entry point for the version check, session starts and reconnections. For example, a
     * reconnect 4 s after a session-start request gives 4000 < 10000 and is dropped; any request
     * after a success in the same session is also dropped.
     */
    private void requestConfigUpdate() {
        if (configUpdated) {
            ConfigLogger.logConfig("Config already was updated on this session. Ignore");
            return;
        }

        //limit frequency of config updates
        //if previous update was performed < 10 sec ago
        if (elapsedRealtime() - lastConfigRequest < TimeUnit.SECONDS.toMillis(10)) {
            ConfigLogger.logConfigFormatted("Config request was send less than %d sec ago. Ignore", TimeUnit.MILLISECONDS.toSeconds(TimeUnit.SECONDS.toMillis(10)));
            return;
        }

        // CompositeDisposable.remove also disposes, so an earlier chain still waiting for IDs is
        // cancelled and only the newest one runs.
        if (configDisposable != null) {
            disposables.remove(configDisposable);
            configDisposable = null;
        }

        // createConfigUpdateChain is called while this chain is assembled, so lastConfigRequest is
        // stamped before IDs arrive. The Firebase sync starts from doOnComplete without being
        // awaited, and onErrorComplete keeps any failure from reaching subscribe.
        configDisposable =
                IdentityManager.getInstance()
                               .requestIds()
                               .doOnComplete(ConfigManager::logIdentified)
                               .doOnComplete(this::syncFirebaseRemoteConfig)
                               .andThen(createConfigUpdateChain())
                               .onErrorComplete()
                               .subscribe();
        disposables.add(configDisposable);
    }

    private static void logIdentified() throws Exception {
        ConfigLogger.logConfig("Identification. One of required IDs received");
    }

    private void logSavedConfig() {
        prefs.getConfig()
             .ignoreElements()
             .doOnComplete(this::logConfigUpdated)
             .doOnError(ConfigManager::logConfigUpdateError)
             .subscribe();
    }

    private static void logConfigUpdateError(Throwable error) throws Exception {
        ConfigLogger.logErrorWithThrowable("Config update error: ", error);
    }

    /**
     * currentTime is captured before the fetch so the tracker receives its start time. The JSON
     * goes to requestFirebase, and failures are logged and swallowed. This subscription is not in
     * disposables, so going to the background does not cancel it.
     */
    private void syncFirebaseRemoteConfig() {
        ConfigLogger.logConfig("Sync FirebaseRemoteConfig");
        final long currentTime = elapsedRealtime();
        FirebaseConfigFetcher.fetchConfigJson()
                             .doOnSuccess(configJson -> trackFirebaseLoaded(currentTime, configJson))
                             .flatMapCompletable(configLoader::requestFirebase)
                             .doOnError(ConfigManager::logFirebaseSyncError)
                             .onErrorComplete()
                             .subscribe();
    }

    private void trackFirebaseLoaded(long currentTime, String configJson) throws Exception {
        timings.trackFirebaseLoaded(currentTime);
    }

    private static void logFirebaseSyncError(Throwable error) throws Exception {
        ConfigLogger.logErrorWithThrowable("Sync FirebaseRemoteConfig failed", error);
    }

    /**
     * On success the doOnComplete steps run in this order: set configUpdated, record the load
     * time, send the adid, request the cross-promo config. A failure is logged and leaves
     * configUpdated false, so the next trigger may try again.
     */
    private Completable createConfigUpdateChain() {
        lastConfigRequest = elapsedRealtime();
        return configLoader.requestConfig()
                           .doOnComplete(this::markConfigUpdated)
                           .doOnComplete(this::trackConfigLoaded)
                           .doOnComplete(this::sendAdid)
                           .doOnComplete(this::requestCrossPromoUpdate)
                           .doOnError(ConfigManager::logConfigUpdateFailure);
    }

    private void markConfigUpdated() throws Exception {
        configUpdated = true;
    }

    private void trackConfigLoaded() throws Exception {
        timings.trackConfigLoaded(lastConfigRequest);
    }

    private static void logConfigUpdateFailure(Throwable error) throws Exception {
        ConfigLogger.logErrorWithThrowable("Config update failed ", error);
    }

    /**
     * adidSent is set only after the adid request completes, so a failed send leaves it false and
     * the next successful config update tries again; this chain is not tracked in disposables.
     */
    private void sendAdid() {
        if (adidSent) {
            ConfigLogger.logConfig("Adid already was sent. Ignore");
            return;
        }

        IdentityManager.getInstance().requestAdidState()
                       .andThen(configLoader.requestAdid())
                       .doOnComplete(this::markAdidSent)
                       .onErrorComplete()
                       .subscribe();
    }

    private void markAdidSent() throws Exception {
        adidSent = true;
    }

    /**
     * Returns while an earlier cross-promo request is still running; one that has finished, or was
     * disposed on backgrounding, is removed before a new request replaces it.
     */
    private void requestCrossPromoUpdate() {
        if (crossPromoDisposable != null && !crossPromoDisposable.isDisposed()) {
            return;
        }
        if (crossPromoDisposable != null) {
            disposables.remove(crossPromoDisposable);
        }
        lastCrossPromoRequest = elapsedRealtime();
        crossPromoDisposable = configLoader.requestCrossPromo()
                                           .doOnComplete(this::trackCrossPromoLoaded)
                                           .doOnError(ConfigManager::logCrossPromoFailure)
                                           .onErrorComplete()
                                           .subscribe();
        disposables.add(crossPromoDisposable);
    }

    private void trackCrossPromoLoaded() throws Exception {
        timings.trackCrossPromoLoaded(lastCrossPromoRequest);
    }

    private static void logCrossPromoFailure(Throwable error) throws Exception {
        ConfigLogger.logErrorWithThrowable("CrossPromoConfig: update failed ", error);
    }

    private void logConfigUpdated() {
        ConfigLogger.logConfig("Config updated ");
    }

    /**
     * On each STARTED state the flag is cleared before requestConfigUpdate, so a new session can
     * update again, still subject to the 10 s throttle. This subscription is not in disposables
     * and so survives backgrounding.
     */
    private void observeSessions() {
        LifecycleManager.observeCurrentSessions()
                        .flatMap(Session::observeState)
                        .filter(ConfigManager::isNewSession)
                        .doOnNext(ConfigManager::logNewSession)
                        .doOnNext(this::resetConfigUpdated)
                        .doOnNext(this::requestUpdateOnSession)
                        .doOnError(ConfigManager::logSessionError)
                        .subscribe();
    }

    private static boolean isNewSession(Integer state) throws Exception {
        return state == Session.STARTED;
    }

    private static void logNewSession(Integer state) throws Exception {
        ConfigLogger.logDebug("New session");
    }

    private void resetConfigUpdated(Integer state) throws Exception {
        configUpdated = false;
    }

    private void requestUpdateOnSession(Integer state) throws Exception {
        requestConfigUpdate();
    }

    private static void logSessionError(Throwable error) throws Exception {
        ConfigLogger.logErrorWithThrowable("Error on session monitoring", error);
    }

    /**
     * Going to the background clears disposables, which cancels config, cross-promo and
     * connectivity work; returning to the foreground restarts connectivity monitoring. The
     * visibility and session subscriptions are not in disposables, so they keep running through
     * that clear.
     */
    private void observeAppState() {
        observeSessions();

        LifecycleManager.observeCurrentVisibility()
                        .filter(ConfigManager::isBackground)
                        .doOnNext(ConfigManager::logBackground)
                        .doOnNext(this::disposeSubscriptions)
                        .subscribe();

        // Connectivity monitoring dropped in the background starts again in the foreground.
        LifecycleManager.observeCurrentVisibility()
                        .filter(ConfigManager::isForeground)
                        .doOnNext(this::resumeConnectivity)
                        .subscribe();
    }

    private static boolean isBackground(Integer state) throws Exception {
        return state == LifecycleManager.APP_BACKGROUND;
    }

    private static boolean isForeground(Integer state) throws Exception {
        return state == LifecycleManager.APP_FOREGROUND;
    }

    private static void logBackground(Integer state) throws Exception {
        ConfigLogger.logDebug("App in background");
    }

    private void disposeSubscriptions(Integer state) throws Exception {
        disposables.clear();
    }

    /**
     * Restarts only a subscription that existed and was disposed; below Lollipop it stays null, so
     * nothing restarts there.
     */
    private void resumeConnectivity(Integer state) throws Exception {
        if (connectivityDisposable != null && connectivityDisposable.isDisposed()) {
            observeConnectivity();
        }
    }

    /**
     * Monitor changes in connectivity and request configuration
     */
    private void observeConnectivity() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return;
        }
        // skip(1) ignores the first emitted state, so only later changes count. Each change to
        // connected calls requestConfigUpdate, and an error ends monitoring after it is logged.
        disposables.add(connectivityDisposable = webManager.checkNetworkRx()
                                .skip(1L)
                                .doOnNext(ConfigManager::logConnectivity)
                                .filter(ConfigManager::isConnected)
                                .doOnNext(this::onConnected)
                                .doOnError(ConfigManager::logConnectivityError)
                                .subscribe());
    }

    private static void logConnectivity(Boolean state) throws Exception {
        ConfigLogger.logDebugFormatted("Connectivity state changed to %s", state ? "CONNECTED" : "DISCONNECTED");
    }

    private static boolean isConnected(Boolean state) throws Exception {
        return state;
    }

    private void onConnected(Boolean state) throws Exception {
        requestConfigUpdate();
    }

    private static void logConnectivityError(Throwable error) throws Exception {
        ConfigLogger.logErrorWithThrowable("Error on connectivity monitoring", error);
    }

    /**
     * Registers the deserializer, then returns a stream that parses nothing until subscribed. Each
     * non-empty stored config is then parsed into modelType with the gson current at that moment,
     * so adapters registered later also apply. A parse error is logged and ends that caller's
     * stream.
     */
    public <T> Observable<T> registerConfigAdapter(final Type modelType, JsonDeserializer<T> adapter) {
        ConfigLogger.logDebug("Register config update adapter " + modelType);
        addAdapter(modelType, adapter);

        return prefs.getConfig()
                .filter(ConfigManager::isValidConfig)
                .flatMap(config -> (ObservableSource<T>) parseConfig(modelType, config))
                .doOnNext(object -> logConfigSent(modelType, object))
                .doOnError(ConfigManager::logConfigParseError);
    }

    private static boolean isValidConfig(String config) throws Exception {
        return !TextUtils.isEmpty(config);
    }

    private ObservableSource parseConfig(Type modelType, String config) throws Exception {
        if (gson == null) throw new IllegalStateException("No Gson instance");
        Object parsedObject = gson.fromJson(config, modelType);
        return Observable.just(parsedObject);
    }

    private static void logConfigSent(Type modelType, Object object) throws Exception {
        ConfigLogger.logDebug("Sending config to: " + modelType + '\n' + object);
    }

    private static void logConfigParseError(Throwable error) throws Exception {
        ConfigLogger.logErrorFormatted("Error on config parsing: %s", error.getLocalizedMessage());
    }

    /**
     * Saves only strings that parse as a JSON object, so "[]" is rejected and logged; the stored
     * app version is left unchanged.
     */
    @Deprecated
    public void saveConfig(String jsonConfig) {
        try {
            new JSONObject(jsonConfig);
            prefs.saveConfig(jsonConfig);
        } catch (JSONException e) {
            ConfigLogger.logConfig("Error parsing config");
        }
    }

    /**
     * Builds a new Gson from every registered deserializer each time; registering a type again
     * replaces its earlier adapter.
     */
    private void addAdapter(final Type modelType, JsonDeserializer adapter) {
        synchronized (deserializers) {
            deserializers.put(modelType, adapter);

            GsonBuilder gsonBuilder = new GsonBuilder();
            for (Type type : deserializers.keySet()) {
                gsonBuilder.registerTypeAdapter(type, deserializers.get(type));
            }
            gson = gsonBuilder.create();
        }

        ConfigLogger.logInfo("Config adapters list updated");
    }

    /**
     * Same flow as registerConfigAdapter, over the cross-promo preference; both share one
     * deserializer map and one gson, so a type registered here also applies to main config
     * parsing.
     */
    public <T> Observable<T> registerCrossPromoAdapter(final Type modelType, JsonDeserializer<T> adapter) {
        ConfigLogger.logDebug("Register CrossPromoConfig update adapter " + modelType);
        addAdapter(modelType, adapter);

        return prefs.getCrossPromoConfig()
                .filter(ConfigManager::isValidCrossPromoConfig)
                .flatMap(config -> (ObservableSource<T>) parseCrossPromoConfig(modelType, config))
                .doOnNext(object -> logCrossPromoSent(modelType, object))
                .doOnError(ConfigManager::logCrossPromoParseError);
    }

    private static boolean isValidCrossPromoConfig(String config) throws Exception {
        return !TextUtils.isEmpty(config);
    }

    private ObservableSource parseCrossPromoConfig(Type modelType, String config) throws Exception {
        if (gson == null) throw new IllegalStateException("No Gson instance");
        Object parsedObject = gson.fromJson(config, modelType);
        return Observable.just(parsedObject);
    }

    private static void logCrossPromoSent(Type modelType, Object object) throws Exception {
        ConfigLogger.logDebug("Sending CrossPromoConfig to: " + modelType + '\n' + object);
    }

    private static void logCrossPromoParseError(Throwable error) throws Exception {
        ConfigLogger.logErrorFormatted("Error on CrossPromoConfig parsing: %s", error.getLocalizedMessage());
    }
}
