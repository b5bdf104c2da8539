/*
 * Sends the module's form requests to the config API and stores what comes back. Each public
 * method builds a Completable. It creates form params for one action, posts them through a new
 * ConfigResponseRequest or ConfigStringRequest and runs its logging and storage side effects. On
 * any error it resubscribes the whole chain through RetryWithDelay with the inherited retryDelays.
 * Nothing runs until the Completable is subscribed, and ignoreElement drops the response value, so
 * callers learn only success or final failure.
 */
package com.lorrafen.config.request;

import android.content.Context;

import com.lorrafen.config.ConfigPrefs;
import com.lorrafen.config.log.ConfigLogger;
import com.lorrafen.consent.ConsentManager;
import com.lorrafen.rx.RetryWithDelay;
import com.lorrafen.web.BaseRequest;
import com.lorrafen.web.NetworkClient;
import com.lorrafen.web.utils.DeviceInfo;
import com.lorrafen.web.utils.DeviceInfoSerializer;

import io.reactivex.Completable;
import io.reactivex.Single;
import io.reactivex.SingleSource;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.HashMap;

import org.json.JSONObject;

public class ConfigRequestSender extends BaseRequest {

    private final DeviceInfoSerializer deviceInfoSerializer;
    /**
     * Receives the validated main config string and the raw cross-promo body.
     */
    private final ConfigPrefs storage;

    public ConfigRequestSender(Context context,
                               NetworkClient networkChecker,
                               ConfigPrefs storage) {
        super(context, networkChecker);

        this.storage = storage;
        // Built once and shared by every request this sender makes, so each form carries the same
        // device-info parts.
        deviceInfoSerializer = new DeviceInfoSerializer(new DeviceInfo(context));
    }

    public Completable requestConfig() {
        // Order matters. Consent revisions are saved from the headers first. The body is then
        // parsed with new JSONObject purely as a check, and only a body that parses reaches
        // applyConfig. A parse failure becomes an error: it is logged and the whole chain is
        // retried, including the connection check, while revisions from the failed attempt stay
        // saved. subscribeOn moves the upstream subscription onto Schedulers.io(), so the blocking
        // HTTP call is not started on the caller's thread.
        return checkConnection()
                .flatMap(isOnline -> configSource(isOnline))
                .subscribeOn(Schedulers.io())
                .flatMap(bodyParams -> postConfigForm(bodyParams))
                .doOnSubscribe(disposable -> logConfigSend(disposable))
                .doOnSuccess(response -> logConfigComplete(response))
                .doOnSuccess(response -> saveConsentRevisions(response))
                .map(response -> response.getConfig())
                // parsed only to validate the JSON, the string itself is stored
                .doOnSuccess(JSONObject::new)
                .doOnSuccess(config -> applyConfig(config))
                .doOnError(error -> logConfigError(error))
                .retryWhen(new RetryWithDelay(retryDelays) {
                    @Override
                    public void onRetry(int delaySeconds) {
                        ConfigLogger.logConfigFormatted("ConfigRequest: Retry in %d(s)", delaySeconds);
                    }
                })
                .ignoreElement();
    }

    /**
     * Form params for the config action come from the inherited createParams.
     */
    private SingleSource<HashMap<String, String>> configSource(Boolean isOnline) throws Exception {
        return createParams("config");
    }

    private SingleSource<ConfigResponse> postConfigForm(HashMap<String, String> bodyParams) throws Exception {
        // A new request object for each attempt, using the client networkChecker holds at that
        // moment.
        return new ConfigResponseRequest(context, networkChecker.getClient(), deviceInfoSerializer)
                .fetchConfig(bodyParams);
    }

    private static void logConfigSend(Disposable disposable) throws Exception {
        ConfigLogger.logDebug("ConfigRequest: send");
    }

    private static void logConfigComplete(ConfigResponse response) throws Exception {
        ConfigLogger.logDebug("ConfigRequest: complete " + response);
    }

    private static void saveConsentRevisions(ConfigResponse response) throws Exception {
        // Revisions are saved only when both the privacy-policy and the terms header values are
        // non-empty; otherwise this step changes nothing.
        if (response.hasVersions()) {
            ConsentManager.getInstance().saveRevisions(
                    response.getPrivacyPolicyVersion(), response.getTermsVersion());
        }
    }

    private void applyConfig(String config) throws Exception {
        // Stores the config string as received, not the parsed JSONObject.
        storage.saveConfigAndVersion(config, true);
    }

    private static void logConfigError(Throwable e) throws Exception {
        ConfigLogger.logError("ConfigRequest: error");
    }

    public Completable requestAdid() {
        // Unlike the other requests this one starts straight from the adid action without
        // checkConnection, and its response is only logged, not stored.
        return Single.just("adid")
                .flatMap(action -> createParams(action))
                .subscribeOn(Schedulers.io())
                .flatMap(form -> postAdidForm(form))
                .doOnSubscribe(disposable -> logAdidSend(disposable))
                .doOnSuccess(response -> logAdidComplete(response))
                .doOnError(error -> logAdidError(error))
                .retryWhen(new RetryWithDelay(retryDelays) {
                    @Override
                    public void onRetry(int delaySeconds) {
                        ConfigLogger.logConfigFormatted("AdidRequest: Retry in %d(s)", delaySeconds);
                    }
                })
                .ignoreElement();
    }

    private SingleSource<ConfigResponse> postAdidForm(HashMap<String, String> form) throws Exception {
        return new ConfigResponseRequest(context, networkChecker.getClient(), deviceInfoSerializer)
                .fetchConfig(form);
    }

    private static void logAdidSend(Disposable disposable) throws Exception {
        ConfigLogger.logDebug("AdidRequest: send");
    }

    private static void logAdidComplete(ConfigResponse response) throws Exception {
        ConfigLogger.logDebug("AdidRequest: completed");
    }

    private static void logAdidError(Throwable error) throws Exception {
        ConfigLogger.logError("AdidRequest: error");
    }

    public Completable requestCrossPromo() {
        // The promo body is stored exactly as received, without the JSONObject parse used for the
        // main config; an exception from storage counts as an error and is retried.
        return checkConnection()
                .flatMap(isOnline -> crossPromoSource(isOnline))
                .subscribeOn(Schedulers.io())
                .flatMap(bodyParams -> postCrossPromoForm(bodyParams))
                .doOnSuccess(json -> logCrossPromoComplete(json))
                .doOnSuccess(storage::saveCrossPromoConfig)
                .doOnError(error -> logCrossPromoError(error))
                .retryWhen(new RetryWithDelay(retryDelays) {
                    @Override
                    public void onRetry(int delaySeconds) {
                        ConfigLogger.logConfigFormatted("CrossPromoConfigRequest: Retry in %d(s)", delaySeconds);
                    }
                })
                .ignoreElement();
    }

    private SingleSource<HashMap<String, String>> crossPromoSource(Boolean isOnline) throws Exception {
        return createParams("promo");
    }

    private SingleSource<String> postCrossPromoForm(HashMap<String, String> bodyParams) throws Exception {
        return new ConfigStringRequest(context, networkChecker.getClient(), deviceInfoSerializer)
                .fetchString(bodyParams);
    }

    private static void logCrossPromoComplete(String json) throws Exception {
        ConfigLogger.logDebug("CrossPromoConfigRequest: complete " + json);
    }

    private static void logCrossPromoError(Throwable error) throws Exception {
        ConfigLogger.logError("CrossPromoConfigRequest: error");
    }

    public Completable requestFirebase(String rawFirebaseConfig) {
        // The raw Firebase JSON travels in the form field firebase_config next to the action
        // params; the server reply matters only as success or failure.
        return checkConnection()
                .flatMap(isOnline -> logIfOffline(isOnline))
                .map(params -> addFirebaseConfig(rawFirebaseConfig, params))
                .subscribeOn(Schedulers.io())
                .flatMap(params -> postFirebaseForm(params))
                .doOnError(error -> logFirebaseError(error))
                .retryWhen(new RetryWithDelay(retryDelays) {
                    @Override
                    public void onRetry(int delaySeconds) {
                        ConfigLogger.logConfigFormatted("FirebaseConfigRequest: Retry in %d(s)", delaySeconds);
                    }
                })
                .ignoreElement();
    }

    private SingleSource<HashMap<String, String>> logIfOffline(Boolean isOnline) throws Exception {
        return createParams("firebase_config");
    }

    private static HashMap<String, String> addFirebaseConfig(String rawFirebaseConfig, HashMap<String, String> params) throws Exception {
        // Mutates and returns the same map. A null rawFirebaseConfig stores a null value, which
        // buildBody skips, so the field is then absent from the form.
        params.put("firebase_config", rawFirebaseConfig);
        return params;
    }

    private SingleSource<String> postFirebaseForm(HashMap<String, String> bodyParams) throws Exception {
        return new ConfigStringRequest(context, networkChecker.getClient(), deviceInfoSerializer)
                .fetchString(bodyParams);
    }

    private static void logFirebaseError(Throwable error) throws Exception {
        ConfigLogger.logError("Error on FirebaseConfigRequest");
    }
}
