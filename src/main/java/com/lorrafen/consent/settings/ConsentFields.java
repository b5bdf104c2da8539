package com.lorrafen.consent.settings;

import android.content.Context;

import com.a.a.a.f;

/**
 * Binds each consent key in the ConsentSettings preferences to a field. Subclasses share all the
 * fields, but only some have public getters.
 */
public abstract class ConsentFields {
    protected final ConsentSettings settings;

    protected final f<Integer> gdprState;
    protected final f<Boolean> limitAdTracking;
    protected final f<Boolean> gdprPassed;
    protected final f<Integer> gdprStateFixed;
    protected final f<Boolean> limitAdTrackingFixed;
    protected final f<Boolean> updateLock;

    protected final f<Boolean> consentAdsVisible;
    protected final f<String> sPpRev;
    protected final f<String> sTermsRev;
    protected final f<String> lPpRev;
    protected final f<String> lTermsRev;

    protected final f<Integer> consentEasyState;
    protected final f<Integer> consentAdsState;
    protected final f<Long> consentEasyDate;
    protected final f<Long> consentAdsDate;
    protected final f<Boolean> consentSent;
    protected final f<String> consentIabString;

    protected final f<String> gdprDetection;

    protected ConsentFields(Context context) {
        // Constructing ConsentSettings runs TermsMigration first, so every field below reads
        // migrated values. Migration runs again on every construction.
        settings = new ConsentSettings(context);

        gdprState = settings.intSetting("gdpr_state", 0);
        limitAdTracking = settings.booleanSetting("limit_ad_tracking");
        // TermsMigration binds this same key with a default of false, while this binding gives no
        // default.
        gdprPassed = settings.booleanSetting("gdpr_passed");
        gdprStateFixed = settings.intSetting("gdpr_state_fixed", 0);
        limitAdTrackingFixed = settings.booleanSetting("limit_ad_tracking_fixed");
        updateLock = settings.booleanSetting("update_lock");

        gdprDetection = settings.stringSetting("gdpr_detection");

        consentAdsVisible = settings.booleanSetting("consent_ads_visible");
        lPpRev = settings.stringSetting("l_pp_rev");
        sPpRev = settings.stringSetting("s_pp_rev");
        lTermsRev = settings.stringSetting("l_terms_rev");
        sTermsRev = settings.stringSetting("s_terms_rev");

        // TermsMigration also writes these state keys and reads them with a default of 100 instead
        // of 0.
        consentEasyState = settings.intSetting("consent_easy_state", 0);
        consentAdsState = settings.intSetting("consent_ads_state", 0);
        consentEasyDate = settings.longSetting("consent_easy_date");
        consentAdsDate = settings.longSetting("consent_ads_date");
        consentSent = settings.booleanSetting("consent_sent");
        consentIabString = settings.stringSetting("consent_iab_string");
    }

    public f<Integer> getGdprStateFixed() {
        return gdprStateFixed;
    }

    public f<Boolean> getLimitAdTrackingFixed() {
        return limitAdTrackingFixed;
    }

    public f<String> getLPpRev() {
        return lPpRev;
    }

    public f<String> getLTermsRev() {
        return lTermsRev;
    }

    public f<Integer> getConsentEasyState() {
        return consentEasyState;
    }

    public f<Integer> getConsentAdsState() {
        return consentAdsState;
    }

    public f<Long> getConsentEasyDate() {
        return consentEasyDate;
    }

    public f<Long> getConsentAdsDate() {
        return consentAdsDate;
    }

    public f<String> getConsentIabString() {
        return consentIabString;
    }

    public f<Boolean> getLimitAdTracking() {
        return limitAdTracking;
    }
}
