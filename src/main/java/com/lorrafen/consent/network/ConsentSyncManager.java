package com.lorrafen.consent.network;

import android.content.Context;

import com.a.a.a.f;
import com.lorrafen.consent.log.ConsentLog;
import com.lorrafen.consent.model.ConsentRequestPayload;
import com.lorrafen.consent.settings.ConsentFields;
import com.lorrafen.consent.utils.ConsentStatusNames;
import com.lorrafen.rx.RetryWithDelay;
import com.lorrafen.rx.RxTransformers;
import com.lorrafen.web.ApiUrls;
import com.lorrafen.web.BaseNetworkManager;
import com.lorrafen.web.NetworkClient;
import com.lorrafen.web.identity.Identity;
import com.lorrafen.web.request.HttpRequest;
import com.lorrafen.web.utils.DeviceInfo;

import io.reactivex.c.g;
import io.reactivex.v;
import io.reactivex.z;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import okhttp3.Response;

/**
 * Sends consent state to the GDPR endpoints. It checks whether GDPR applies and stores the
 * server's reply back into ConsentFields.
 */
public class ConsentSyncManager extends BaseNetworkManager {

    /**
     * Retry delays for a failed consent send, in seconds, as the retry log prints them.
     */
    protected static final int[] retryDelays2 = new int[] {5, 10, 20};
    private final DeviceInfo deviceInfo;
    private final f<Boolean> sendResultTracker;
    private final f<String> gdprTracker;

    public ConsentSyncManager(Context context, NetworkClient networkClient,
                              f<Boolean> sendResultTracker,
                              f<String> gdprTracker) {
        super(context, networkClient);
        this.sendResultTracker = sendResultTracker;
        this.gdprTracker = gdprTracker;
        this.deviceInfo = new DeviceInfo(context);
    }

    /**
     * Check if GDPR compliance needed (EU users).
     * @return Single with check flag.
     */
    public v<Boolean> checkGdprApplies() {
        // A missing gdpr-applies header defaults to "1", so a response without it counts as GDPR
        // applying. Only the exact value "1" yields true.
        return v.a(ApiUrls.getGdprEndpoint(context))
            .a((g<String, z<Response>>) this::fetchUrl)
            .b(io.reactivex.i.a_2.b())
            .d(response -> response.header("gdpr-applies", "1"))
            .d(header -> header.equals("1"))
            .b(this::logIfOffline)
            .c(this::logNoResponse)
            .c(ConsentSyncManager::logGdprError);
    }

    /**
     * Records eu_server when GDPR applies and non_eu_server otherwise.
     */
    private void logIfOffline(Boolean isGdpr) throws Exception {
        gdprTracker.a(isGdpr ? "eu_server" : "non_eu_server");
    }

    /**
     * The throwable itself is not recorded; only the fixed no_response value.
     */
    private void logNoResponse(Throwable throwable) throws Exception {
        gdprTracker.a("no_response");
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
    public v<ConsentResponse> requestConsent(ConsentFields consentFields) {
        // Steps run in this order: prepare identity, build and send the payload, log, mark as
        // sent, retry with the delays above, then write the response into consentFields.
        return Identity.getInstance().prepare()
            .a(buildPayload(consentFields))
            .a((g<ConsentRequestPayload, z<ConsentResponse>>) this::sendPayload)
            .a(io.reactivex.i.a_2.b())
            .b(ConsentSyncManager::logSentSuccess)
            .b(this::markSent)
            .c(ConsentSyncManager::logSendError)
            .e(new RetryWithDelay(retryDelays2) {
                @Override
                public void onRetry(int delay) {
                    ConsentLog.logConfigFormatted("Retry consent send in %d second(s)", delay);
                }
            })
            .a(RxTransformers.singleTransformer())
            .b(response -> storeResponse(consentFields, response));
    }

    private static void logSentSuccess(ConsentResponse consentResponse) throws Exception {
        ConsentLog.logFine("Terms consent successfully sent to server");
    }

    /**
     * storeResponse sets the same tracker to true again, so a successful send writes the flag
     * twice.
     */
    private void markSent(ConsentResponse consentResponse) throws Exception {
        sendResultTracker.a(true);
    }

    private static void logSendError(Throwable throwable) throws Exception {
        ConsentLog.logSevereThrowable("Error on sending consent to server", throwable);
    }

    /**
     * Overwrites the stored IAB string and the policy and terms versions with the server's values.
     * A field absent from the response JSON arrives here as null.
     */
    private void storeResponse(ConsentFields consentFields, ConsentResponse consentResponse) throws Exception {
        ConsentLog.logFormatted("Received IABString %s", consentResponse.getIabString());

        consentFields.iabString().a(consentResponse.getIabString());
        consentFields.policyVersion().a(consentResponse.getPolicyVersion());
        consentFields.termsVersion().a(consentResponse.getTermsVersion());

        sendResultTracker.a(true);
    }

    /**
     * Each call builds a new ConsentRequest, which reads the GDPR url from the context again.
     */
    private v<ConsentResponse> sendPayload(ConsentRequestPayload payload) {
        return new ConsentRequest(context, networkClient.getClient())
                .sendConsent(payload, deviceInfo);
    }

    private v<Response> fetchUrl(final String url) {
        return new HttpRequest(networkClient.getClient(), url).send();
    }

    private v<ConsentRequestPayload> buildPayload(final ConsentFields consentFields) {
        return v.a(new ConsentRequestPayload())
            .b(payload -> fillPayload(consentFields, payload));
    }

    private void fillPayload(ConsentFields consentFields, ConsentRequestPayload payload) throws Exception {
        // App info
        payload.setAppVersion(deviceInfo.getAppVersionName());
        payload.setBuildNumber(deviceInfo.getAppVersionCode());
        payload.setOsVersion(deviceInfo.getOsVersion());
        payload.setAdsModuleVersion(deviceInfo.getAdsVersion());

        // Consent data
        payload.putEasyConsent("state", ConsentStatusNames.getConsentStatusName(consentFields.easyConsentState().a()));
        // Formats local time with a numeric offset such as +0100. Locale.US keeps the digits Latin
        // whatever the device locale. Unlike the ads date, a zero date is not special-cased here.
        payload.putEasyConsent("date", new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US).format(new Date(consentFields.easyConsentDate().a())));
        payload.putEasyConsent("pp_rev", consentFields.policyVersion().a());
        payload.putEasyConsent("t_rev", consentFields.termsVersion().a());

        // Ads data
        payload.putAdsConsent("state", ConsentStatusNames.getConsentStatusName(consentFields.adsConsentState().a()));
        // A stored ads date of 0 is sent as an empty string instead of the epoch.
        payload.putAdsConsent("date", (consentFields.adsConsentDate().a() == 0L) ? ""
                : new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US).format(new Date(consentFields.adsConsentDate().a())));
        // Only a stored value of exactly 1 sends "1"; every other value sends "0".
        payload.putAdsConsent("applies", String.valueOf((consentFields.gdprApplies().a() == 1) ? 1 : 0));
        payload.putAdsConsent("limit_ad_tracking", String.valueOf((consentFields.limitAdTracking().a()) ? 1 : 0));
    }

}
