/*
 * Abstract base that opens the consent settings store and keeps one typed rx-preferences handle
 * per stored consent key, which subclasses read and write through the protected fields. Building
 * the store runs TermsMigration first, so every handle sees migrated values. Public getters expose
 * a subset of the handles; the rest are reachable only from subclasses.
 */
package com.lorrafen.consent.settings;

import android.content.Context;

import com.f2prateek.rx.preferences2.Preference;

public abstract class ConsentFields {
    protected final ConsentSettings settings;

    protected final Preference<Integer> gdprState;
    protected final Preference<Boolean> limitAdTracking;
    /**
     * gdprPassed, updateLock, consentAdsVisible, the s_ revisions, consentSent and gdprDetection
     * have no getters, so only subclasses use them.
     */
    protected final Preference<Boolean> gdprPassed;
    protected final Preference<Integer> gdprStateFixed;
    protected final Preference<Boolean> limitAdTrackingFixed;
    protected final Preference<Boolean> updateLock;

    protected final Preference<Boolean> consentAdsVisible;
    protected final Preference<String> sPpRev;
    protected final Preference<String> sTermsRev;
    protected final Preference<String> lPpRev;
    protected final Preference<String> lTermsRev;

    protected final Preference<Integer> consentEasyState;
    protected final Preference<Integer> consentAdsState;
    protected final Preference<Long> consentEasyDate;
    protected final Preference<Long> consentAdsDate;
    protected final Preference<Boolean> consentSent;
    protected final Preference<String> consentIabString;

    protected final Preference<String> gdprDetection;

    protected ConsentFields(Context context) {
        // Constructing ConsentSettings runs the migration, so each new instance may rewrite stored
        // keys before any handle reads them.
        settings = new ConsentSettings(context);

        gdprState = settings.intSetting("gdpr_state", 0);
        // Boolean, long and string handles get no explicit default here; TermsMigration gives
        // gdpr_passed and update_lock an explicit false.
        limitAdTracking = settings.booleanSetting("limit_ad_tracking");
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

        // Defaults apply per handle: TermsMigration reads these two keys with default 100 while
        // these handles use 0, so an unset key reads differently in the two places.
        consentEasyState = settings.intSetting("consent_easy_state", 0);
        consentAdsState = settings.intSetting("consent_ads_state", 0);
        consentEasyDate = settings.longSetting("consent_easy_date");
        consentAdsDate = settings.longSetting("consent_ads_date");
        consentSent = settings.booleanSetting("consent_sent");
        // consent_iab_string is also filled by TermsMigration from the IABConsent_ConsentString
        // preference.
        consentIabString = settings.stringSetting("consent_iab_string");
    }

    public Preference<Integer> getGdprStateFixed() {
        return gdprStateFixed;
    }

    public Preference<Boolean> getLimitAdTrackingFixed() {
        return limitAdTrackingFixed;
    }

    public Preference<String> getLPpRev() {
        return lPpRev;
    }

    public Preference<String> getLTermsRev() {
        return lTermsRev;
    }

    public Preference<Integer> getConsentEasyState() {
        return consentEasyState;
    }

    public Preference<Integer> getConsentAdsState() {
        return consentAdsState;
    }

    public Preference<Long> getConsentEasyDate() {
        return consentEasyDate;
    }

    public Preference<Long> getConsentAdsDate() {
        return consentAdsDate;
    }

    public Preference<String> getConsentIabString() {
        return consentIabString;
    }

    public Preference<Boolean> getLimitAdTracking() {
        return limitAdTracking;
    }

    public Preference<Integer> getGdprState() {
        return gdprState;
    }
}
