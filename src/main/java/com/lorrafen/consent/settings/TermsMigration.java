/*
 * Two one-way migrations of consent data, run from the ConsentSettings constructor. The first
 * copies answers from the older terms preferences file into consent_state, consent_date and
 * consent_sent, then deletes that file. The second must run after it. It splits consent_state into
 * separate easy and ads consent values, resets the sync flags, copies the IAB consent string and
 * removes the old keys, so it runs only once.
 */
package com.lorrafen.consent.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.f2prateek.rx.preferences2.Preference;

import java.io.File;

final class TermsMigration {

    static void migrate(Context context, ConsentSettings consentSettings) {
        // The terms settings file is deleted by this method
        migrateTermsSettings(context, consentSettings);

        // Runs second so it also picks up a consent_state written by the terms step just above.
        migrateConsentState(context, consentSettings);
    }

    private static void migrateTermsSettings(Context context, ConsentSettings consentSettings) {
        // File existence, not stored keys, decides whether this step runs; once the file is
        // deleted the step never runs again.
        if (!hasTermsFile(context)) return;

        Preference<Integer> consentState = consentSettings.intSetting("consent_state", 100);
        Preference<Long> consentDate = consentSettings.longSetting("consent_date");
        Preference<Boolean> consentSent = consentSettings.booleanSetting("consent_sent");

        SharedPreferences tsPrefs = context.getSharedPreferences("com.lorrafen.ads.TERMS_SETTINGS", Context.MODE_PRIVATE);
        boolean termsUserResponse = tsPrefs.getBoolean("terms_user_respond", false);

        // With no recorded response nothing is copied, yet the file is still deleted.
        if (termsUserResponse) {
            long respondDate = tsPrefs.getLong("terms_respond_date", 0L);
            consentDate.set(respondDate);

            boolean respondSent = tsPrefs.getBoolean("terms_respond_sent", false);
            consentSent.set(respondSent);

            boolean gdprApplies = tsPrefs.getBoolean("gdpr_applies", false);
            // 102 when GDPR applied, 101 otherwise; migrateConsentState turns these into the new
            // states.
            if (gdprApplies) {
                consentState.set(102);
            } else {
                consentState.set(101);
            }
        }

        deleteTermsFile(context);
    }

    private static void migrateConsentState(Context context, ConsentSettings consentSettings) {
        // Check does consent state value exist
        Preference<Integer> consentState = consentSettings.intSetting("consent_state", 100);
        // isSet checks that the key is stored, regardless of the default 100; deleting
        // consent_state at the end keeps this step from running twice.
        if (!consentState.isSet()) return;

        Preference<Long> consentDate = consentSettings.longSetting("consent_date");
        Preference<Boolean> consentSent = consentSettings.booleanSetting("consent_sent");

        Preference<Long> consentEasyDate = consentSettings.longSetting("consent_easy_date");
        Preference<Long> consentAdsDate = consentSettings.longSetting("consent_ads_date");
        Preference<Integer> consentEasyState = consentSettings.intSetting("consent_easy_state", 100);
        Preference<Integer> consentAdsState = consentSettings.intSetting("consent_ads_state", 100);
        Preference<String> consentIabString = consentSettings.stringSetting("consent_iab_string");
        Preference<Boolean> gdprPassed = consentSettings.booleanSettingWithDefault("gdpr_passed", false);
        Preference<Boolean> updateLock = consentSettings.booleanSettingWithDefault("update_lock", false);
        Preference<Integer> gdprStateFixed = consentSettings.intSetting("gdpr_state_fixed", 0);
        Preference<Boolean> limitAdTrackingFixed = consentSettings.booleanSetting("limit_ad_tracking_fixed");

        // 101 grants only the easy consent. 102 grants easy and ads, fixes the GDPR state to 1 and
        // sets limit_ad_tracking_fixed to false. Any other value, such as 100, sets none of these
        // but still runs the steps below.
        switch (consentState.get()) {
            case 101:
                consentEasyState.set(1);
                consentEasyDate.set(consentDate.get());
                break;
            case 102:
                consentEasyState.set(1);
                consentEasyDate.set(consentDate.get());
                consentAdsState.set(1);
                consentAdsDate.set(consentDate.get());
                gdprStateFixed.set(1);
                limitAdTrackingFixed.set(false);
                break;
        }
        // Reset to false, overriding any value the terms step copied.
        consentSent.set(false);

        gdprPassed.set(true);
        updateLock.set(false);
        // Takes the string that ConsentPrefs stores in the default preferences, or "" when none
        // was stored.
        consentIabString.set(PreferenceManager.getDefaultSharedPreferences(context).getString("IABConsent_ConsentString", ""));

        consentState.delete();
        consentDate.delete();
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
        return context.getApplicationInfo().dataDir + "/shared_prefs/com.lorrafen.ads.TERMS_SETTINGS.xml";
    }
}
