/*
 * Reads the limit-ad-tracking flag from the advertising info and, through detectAndLog, stores it
 * in the preference. The read is cut off after one or three seconds depending on the enabled flag;
 * a timeout or any error is logged and replaced by the previously stored flag. detect on its own
 * only reports the value and never stores it.
 */
package com.lorrafen.consent.detection;

import com.f2prateek.rx.preferences2.Preference;
import com.lorrafen.consent.analytics.ConsentAnalytics;
import com.lorrafen.consent.log.ConsentLog;
import com.lorrafen.web.identity.IdentityManager;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import io.reactivex.Single;

import java.util.concurrent.TimeUnit;

public class LimitAdTrackingDetector extends BaseDetector<Boolean> {

    private final IdentityManager adInfoSource;
    private final ConsentAnalytics analytics;

    public LimitAdTrackingDetector(IdentityManager adInfoSource, Preference<Boolean> source, Preference<Boolean> enabled, ConsentAnalytics analytics) {
        super(source, enabled);
        this.adInfoSource = adInfoSource;
        this.analytics = analytics;
    }

    public Single<Boolean> detect() {
        // The fallback is read when detect is called, not when the error happens.
        return adInfoSource
                .getAdInfo()
                .map(AdvertisingIdClient.Info::isLimitAdTrackingEnabled)
                .timeout(timeoutSeconds(), TimeUnit.SECONDS)
                .doOnError(err -> ConsentLog.logSevereThrowable("Error on LimitAdTracking detection", err))
                .onErrorReturnItem(currentValue());
    }

    public Single<Boolean> detectAndLog() {
        // Publishing also runs on the fallback path, which rewrites the stored value with itself,
        // or stores false when nothing had been stored.
        return detect()
                .doOnSuccess(value -> ConsentLog.logConfigFormatted("LimitAdTracking update: %s", value))
                .doOnSuccess(this::publish)
                .doOnSubscribe(d -> ConsentLog.logFine("Start LimitAdTracking check"));
    }

    // Falls back to the stored value, or false when nothing has been stored yet
    protected Boolean currentValue() {
        return value.isSet()
                ? value.get()
                : Boolean.FALSE;
    }
}
