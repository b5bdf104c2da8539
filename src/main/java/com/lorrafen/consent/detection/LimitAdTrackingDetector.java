package com.lorrafen.consent.detection;

import com.a.a.a.f;
import com.lorrafen.consent.analytics.ConsentAnalytics;
import com.lorrafen.consent.log.ConsentLog;
import com.lorrafen.web.identity.AdvertisingIdentity;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import io.reactivex.v;

import java.util.concurrent.TimeUnit;

public class LimitAdTrackingDetector extends BaseDetector<Boolean> {

    private final AdvertisingIdentity adInfoSource;
    private final ConsentAnalytics analytics;

    public LimitAdTrackingDetector(AdvertisingIdentity adInfoSource, f<Boolean> source, f<Boolean> enabled, ConsentAnalytics analytics) {
        super(source, enabled);
        this.adInfoSource = adInfoSource;
        this.analytics = analytics;
    }

    public v<Boolean> detect() {
        return adInfoSource
                .getAdvertisingInfo()
                .d(AdvertisingIdClient.Info::isLimitAdTrackingEnabled)
                .a(timeoutSeconds(), TimeUnit.SECONDS)
                .c(err -> ConsentLog.logSevereThrowable("Error on LimitAdTracking detection", err))
                .c(currentValue());
    }

    public v<Boolean> detectAndLog() {
        return detect()
                .b(value -> ConsentLog.logConfigFormatted("LimitAdTracking update: %s", value))
                .b(this::publish)
                .a((io.reactivex.c.f<io.reactivex.b.b_2>) d -> ConsentLog.logFine("Start LimitAdTracking check"));
    }

    // Falls back to the stored value, or false when nothing has been stored yet
    protected Boolean currentValue() {
        return value.b()
                ? value.a()
                : Boolean.FALSE;
    }
}
