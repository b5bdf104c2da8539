/*
 * Static helpers that each write one IAB consent value into the app's default SharedPreferences
 * under a fixed IABConsent_ key. Each uses apply(), which updates the in-memory value at once and
 * queues the disk write. IabConsentParser writes these keys, and TermsMigration reads the consent
 * string back.
 */
package com.lorrafen.consent.iab;

import android.content.Context;
import android.preference.PreferenceManager;

public final class ConsentPrefs {
	public static void saveConsentString(Context context, String value) {
		PreferenceManager.getDefaultSharedPreferences(context).edit()
			.putString("IABConsent_ConsentString", value).apply();
	}

	/**
	 * Stores the enum's string form, one of "-1", "0" or "1", not its constant name.
	 */
	public static void saveSubjectToGdpr(Context context, SubjectToGdpr value) {
		PreferenceManager.getDefaultSharedPreferences(context).edit()
			.putString("IABConsent_SubjectToGDPR", value.getValue()).apply();
	}

	public static void saveCmpPresent(Context context, boolean value) {
		PreferenceManager.getDefaultSharedPreferences(context).edit()
			.putBoolean("IABConsent_CMPPresent", value).apply();
	}

	public static void saveVendorConsents(Context context, String value) {
		PreferenceManager.getDefaultSharedPreferences(context).edit()
			.putString("IABConsent_ParsedVendorConsents", value).apply();
	}

	public static void savePurposeConsents(Context context, String value) {
		PreferenceManager.getDefaultSharedPreferences(context).edit()
			.putString("IABConsent_ParsedPurposeConsents", value).apply();
	}
}
