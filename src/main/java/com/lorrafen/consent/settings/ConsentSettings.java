/*
 * Typed factories over the consent settings preferences, backed by the rxPrefs instance inherited
 * from BasePrefs.
 */
package com.lorrafen.consent.settings;

import android.content.Context;

import com.f2prateek.rx.preferences2.Preference;
import com.lorrafen.prefs.BasePrefs;

/**
 * Typed access to the com.lorrafen.consent.CONSENT_SETTINGS preferences.
 */
public class ConsentSettings extends BasePrefs {

    ConsentSettings(Context context) {
        super(context);
        // Runs on each construction; each migration step returns early once its old data is gone,
        // so repeats change nothing.
        TermsMigration.migrate(context, this);
    }

    Preference<Integer> intSetting(String s, Integer defValue) {
        return rxPrefs.getInteger(s, defValue);
    }

    Preference<Long> longSetting(String s) {
        return rxPrefs.getLong(s);
    }

    /**
     * Used by TermsMigration where an explicit false default is wanted.
     */
    Preference<Boolean> booleanSettingWithDefault(String s, boolean defValue) {
        return rxPrefs.getBoolean(s, Boolean.valueOf(defValue));
    }

    Preference<Boolean> booleanSetting(String s) {
        return rxPrefs.getBoolean(s);
    }

    Preference<String> stringSetting(String s) {
        return rxPrefs.getString(s);
    }

    @Override
    protected String prefsName() {
        return "com.lorrafen.consent.CONSENT_SETTINGS";
    }
}
