package com.bravotra.android.core.consent;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * The GDPR values a consent tool leaves in the app's default preferences under the IAB consent
 * framework keys.
 */
public class GdprConsentStore {
    static final String SUBJECT_TO_GDPR = "IABConsent_SubjectToGDPR";
    static final String CONSENT_STRING = "IABConsent_ConsentString";
    static final String PARSED_VENDOR_CONSENTS = "IABConsent_ParsedVendorConsents";

    /** "1" (subject to GDPR), "0" (not subject), other text as stored, or null when nothing is stored. */
    public static String getGdprFlag(Context context) {
        return prefs(context).getString(SUBJECT_TO_GDPR, null);
    }

    /** Forgets the consent string and the vendor consents. */
    public static void clearConsent(Context context) {
        prefs(context).edit().remove(CONSENT_STRING).remove(PARSED_VENDOR_CONSENTS).apply();
    }

    static SharedPreferences prefs(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }
}
