/*
 * Talks to two server endpoints: one reports whether GDPR applies, the other takes the stored
 * consent state and answers with values to save. checkGdprApplies fetches a URL on io, reads a
 * response header and records the outcome in gdprTracker. requestConsent waits for IdentityManager
 * ids, fills a payload from ConsentFields and device info, and posts it, retrying through
 * RetryWithDelay. It then writes the returned IAB string and revisions back into ConsentFields;
 * sendResultTracker is set to true after a successful send.
 */
package com.lorrafen.consent.network;

import android.content.Context;

import com.f2prateek.rx.preferences2.Preference;
import com.lorrafen.consent.log.ConsentLog;
import com.lorrafen.consent.model.ConsentRequestPayload;
import com.lorrafen.consent.settings.ConsentFields;
import com.lorrafen.consent.utils.ConsentStatusNames;
import com.lorrafen.rx.RetryWithDelay;
import com.lorrafen.rx.RxTransformers;
import com.lorrafen.web.ApiUrls;
import com.lorrafen.web.BaseRequest;
import com.lorrafen.web.NetworkClient;
import com.lorrafen.web.identity.IdentityManager;
import com.lorrafen.web.request.HttpRequest;
import com.lorrafen.web.utils.DeviceInfo;

import io.reactivex.Single;
import io.reactivex.schedulers.Schedulers;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import okhttp3.Response;

public class ConsentSyncManager extends BaseRequest {

    /**
     * Delay values given to RetryWithDelay; onRetry logs each one as seconds.
     */
    protected static final int[] consentRetryDelays = new int[] {5, 10, 20};
    private final DeviceInfo deviceInfo;
    private final Preference<Boolean> sendResultTracker;
    private final Preference<String> gdprTracker;

    public ConsentSyncManager(Context context, NetworkClient networkClient,
                              Preference<Boolean> sendResultTracker,
                              Preference<String> gdprTracker) {
        super(context, networkClient);
        this.sendResultTracker = sendResultTracker;
        this.gdprTracker = gdprTracker;
        this.deviceInfo = new DeviceInfo(context);
    }

    /**
     * Check if GDPR compliance needed (EU users).
     * @return Single with check flag.
     */
    public Single<Boolean> checkGdprApplies() {
        // The endpoint is read when this method is called, because Single.just takes an already
        // computed value. A missing gdpr-applies header defaults to 1 and so counts as GDPR
        // applying; only the exact string 1 yields true, so a value such as true yields false.
        return Single.just(ApiUrls.getGdprEndpoint(context))
            .flatMap(this::fetchUrl)
            .subscribeOn(Schedulers.io())
            .map(response -> response.header("gdpr-applies", "1"))
            .map(header -> header.equals("1"))
            .doOnSuccess(this::logIfOffline)
            .doOnError(this::logNoResponse)
            .doOnError(ConsentSyncManager::logGdprError);
    }

    private void logIfOffline(Boolean isGdpr) throws Exception {
        gdprTracker.set(isGdpr ? "eu_server" : "non_eu_server");
    }

    private void logNoResponse(Throwable throwable) throws Exception {
        // Any failure records no_response, and the error still reaches the subscriber, after which
        // logGdprError logs it.
        gdprTracker.set("no_response");
    }

    private static void logGdprError(Throwable throwable) throws Exception {
        ConsentLog.logSevereThrowable("Error on GDPR Applies request", throwable);
    }

    /**
     * Prepare and request consent check.
     *
     * @param consentFields fields to read values and save result
     * @return Single with response object
     */
    public Single<ConsentResponse> requestConsent(ConsentFields consentFields) {
        // andThen subscribes to the payload only after requestIds completes. retryWhen sits below
        // the id request, the payload and the send, so each retry requests ids, refills the
        // payload and posts again, and the success and error logs run once per attempt.
        // storeResponse comes last and runs only after an attempt succeeds.
        return IdentityManager.getInstance().requestIds()
            .andThen(buildPayload(consentFields))
            .flatMap(this::sendPayload)
            .observeOn(Schedulers.io())
            .doOnSuccess(ConsentSyncManager::logSentSuccess)
            .doOnSuccess(this::markSent)
            .doOnError(ConsentSyncManager::logSendError)
            .retryWhen(new RetryWithDelay(consentRetryDelays) {
                @Override
                public void onRetry(int delay) {
                    ConsentLog.logConfigFormatted("Retry consent send in %d second(s)", delay);
                }
            })
            .compose(RxTransformers.singleTransformer())
            .doOnSuccess(response -> storeResponse(consentFields, response));
    }

    private static void logSentSuccess(ConsentResponse consentResponse) throws Exception {
        ConsentLog.logFine("Terms consent successfully sent to server");
    }

    private void markSent(ConsentResponse consentResponse) throws Exception {
        // storeResponse sets the same flag again, so a success sets it twice; an error leaves it
        // unchanged.
        sendResultTracker.set(true);
    }

    private static void logSendError(Throwable throwable) throws Exception {
        ConsentLog.logSevereThrowable("Error on sending consent to server", throwable);
    }

    private void storeResponse(ConsentFields consentFields, ConsentResponse consentResponse) throws Exception {
        ConsentLog.logInfoFormatted("Received IABString %s", consentResponse.getIabString());

        // Server values overwrite the stored revisions, so the next payload sends the revisions
        // most recently returned.
        consentFields.getConsentIabString().set(consentResponse.getIabString());
        consentFields.getLPpRev().set(consentResponse.getPolicyVersion());
        consentFields.getLTermsRev().set(consentResponse.getTermsVersion());

        sendResultTracker.set(true);
    }

    private Single<ConsentResponse> sendPayload(ConsentRequestPayload payload) {
        return new ConsentRequest(context, networkChecker.getClient())
                .sendConsent(payload, deviceInfo);
    }

    private Single<Response> fetchUrl(final String url) {
        return new HttpRequest(networkChecker.getClient(), url).fetch();
    }

    private Single<ConsentRequestPayload> buildPayload(final ConsentFields consentFields) {
        // The payload object is created once, when requestConsent builds its chain, not per
        // subscription; doOnSuccess refills it on every attempt, overwriting map keys with current
        // values.
        return Single.just(new ConsentRequestPayload())
            .doOnSuccess(payload -> fillPayload(consentFields, payload));
    }

    private void fillPayload(ConsentFields consentFields, ConsentRequestPayload payload) throws Exception {
        // App info
        payload.setAppVersion(deviceInfo.getAppVersionName());
        payload.setBuildNumber(deviceInfo.getAppVersionCode());
        payload.setOsVersion(deviceInfo.getOsVersion());
        payload.setAdsModuleVersion(deviceInfo.getAdsVersion());

        // Consent data
        payload.putEasyConsent("state", ConsentStatusNames.getConsentStatusName(consentFields.getConsentEasyState().get()));
        // The stored epoch milliseconds are formatted in the default time zone with a numeric
        // offset; for example, 0 under UTC becomes 1970-01-01T00:00:00+0000.
        payload.putEasyConsent("date", new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US).format(new Date(consentFields.getConsentEasyDate().get())));
        payload.putEasyConsent("pp_rev", consentFields.getLPpRev().get());
        payload.putEasyConsent("t_rev", consentFields.getLTermsRev().get());

        // Ads data
        payload.putAdsConsent("state", ConsentStatusNames.getConsentStatusName(consentFields.getConsentAdsState().get()));
        // An ads date of 0 is sent as an empty string, while the easy date above is formatted even
        // when it is 0.
        payload.putAdsConsent("date", (consentFields.getConsentAdsDate().get() == 0L) ? ""
                : new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US).format(new Date(consentFields.getConsentAdsDate().get())));
        // Only a GDPR state of exactly 1 sends 1; any other value, such as 2 or -1, sends 0.
        payload.putAdsConsent("applies", String.valueOf((consentFields.getGdprState().get() == 1) ? 1 : 0));
        payload.putAdsConsent("limit_ad_tracking", String.valueOf((consentFields.getLimitAdTracking().get()) ? 1 : 0));
    }

}
