package com.lorrafen.consent.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.a.a.a.f;

import java.io.File;

/**
 * Moves consent data out of the old terms preferences file and the old consent_state model into
 * the separate easy and ads consent keys.
 */
final class TermsMigration {

    static void migrate(Context context, ConsentSettings consentSettings) {
        // The terms settings file is deleted by this method
        migrateTermsSettings(context, consentSettings);

        // Must run after the terms step, which may write the consent_state this step converts.
        migrateConsentState(context, consentSettings);
    }

    private static void migrateTermsSettings(Context context, ConsentSettings consentSettings) {
        // Runs only while the old XML file exists. The file is deleted below, so this step happens
        // once.
        if (!hasTermsFile(context)) return;

        // 100 is the default here. 101 and 102 are the only values written below.
        f<Integer> consentState = consentSettings.intSetting("consent_state", 100);
        f<Long> consentDate = consentSettings.longSetting("consent_date");
        f<Boolean> consentSent = consentSettings.booleanSetting("consent_sent");

        SharedPreferences tsPrefs = context.getSharedPreferences("com.lorrafen.ads.TERMS_SETTINGS", Context.MODE_PRIVATE);
        boolean termsUserResponse = tsPrefs.getBoolean("terms_user_respond", false);

        // If no user response was recorded, only the file is deleted and nothing is copied.
        if (termsUserResponse) {
            long respondDate = tsPrefs.getLong("terms_respond_date", 0L);
            consentDate.a(respondDate);

            boolean respondSent = tsPrefs.getBoolean("terms_respond_sent", false);
            consentSent.a(respondSent);

            boolean gdprApplies = tsPrefs.getBoolean("gdpr_applies", false);
            // 102 records a response given while GDPR applied, 101 one given while it did not.
            if (gdprApplies) {
                consentState.a(102);
            } else {
                consentState.a(101);
            }
        }

        deleteTermsFile(context);
    }

    private static void migrateConsentState(Context context, ConsentSettings consentSettings) {
        // Check does consent state value exist
        f<Integer> consentState = consentSettings.intSetting("consent_state", 100);
        if (!consentState.b()) return;

        f<Long> consentDate = consentSettings.longSetting("consent_date");
        f<Boolean> consentSent = consentSettings.booleanSetting("consent_sent");

        f<Long> consentEasyDate = consentSettings.longSetting("consent_easy_date");
        f<Long> consentAdsDate = consentSettings.longSetting("consent_ads_date");
        f<Integer> consentEasyState = consentSettings.intSetting("consent_easy_state", 100);
        f<Integer> consentAdsState = consentSettings.intSetting("consent_ads_state", 100);
        f<String> consentIabString = consentSettings.stringSetting("consent_iab_string");
        f<Boolean> gdprPassed = consentSettings.booleanSettingWithDefault("gdpr_passed", false);
        f<Boolean> updateLock = consentSettings.booleanSettingWithDefault("update_lock", false);
        f<Integer> gdprStateFixed = consentSettings.intSetting("gdpr_state_fixed", 0);
        f<Boolean> limitAdTrackingFixed = consentSettings.booleanSetting("limit_ad_tracking_fixed");

        // 101 copies the old date into the easy consent fields only. 102 copies it into both the
        // easy and ads fields and also sets gdpr_state_fixed to 1 and limit_ad_tracking_fixed to
        // false. Any other value, including 100, leaves those keys untouched.
        switch (consentState.a()) {
            case 101:
                consentEasyState.a(1);
                consentEasyDate.a(consentDate.a());
                break;
            case 102:
                consentEasyState.a(1);
                consentEasyDate.a(consentDate.a());
                consentAdsState.a(1);
                consentAdsDate.a(consentDate.a());
                gdprStateFixed.a(1);
                limitAdTrackingFixed.a(false);
                break;
        }
        consentSent.a(false);

        gdprPassed.a(true);
        updateLock.a(false);
        // Copies the IAB string that ConsentPrefs stored in the default shared preferences, or ""
        // if none was stored.
        consentIabString.a(PreferenceManager.getDefaultSharedPreferences(context).getString("IABConsent_ConsentString", ""));

        consentState.c();
        consentDate.c();
    }

    private static boolean hasTermsFile(Context context) {
        File termsXml = new File(termsFilePath(context));
        return termsXml.exists();
    }

    private static boolean deleteTermsFile(Context context) {
        File termsXml = new File(termsFilePath(context));
        return termsXml.delete();
    }

    private static String termsFilePath(Context context) {
        // Must name the same file that getSharedPreferences opens for
        // com.lorrafen.ads.TERMS_SETTINGS, because existence and deletion are checked through
        // this path.
        return "/data/data/" + context.getPackageName() + "/shared_prefs/com.lorrafen.ads.TERMS_SETTINGS.xml";
    }
}
