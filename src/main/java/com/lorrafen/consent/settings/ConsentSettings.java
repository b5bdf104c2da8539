package com.lorrafen.consent.settings;

import android.content.Context;

import com.a.a.a.f;
import com.lorrafen.prefs.BasePrefs;

/**
 * Typed access to the com.lorrafen.consent.CONSENT_SETTINGS preferences.
 */
public class ConsentSettings extends BasePrefs {

    ConsentSettings(Context context) {
        super(context);
        // Migration calls back into this object's setting methods, so it can only run after the
        // superclass constructor has finished.
        TermsMigration.migrate(context, this);
    }

    f<Integer> intSetting(String s, Integer defValue) {
        return preferences.a(s, defValue);
    }

    f<Long> longSetting(String s) {
        return preferences.b(s);
    }

    f<Boolean> booleanSettingWithDefault(String s, boolean defValue) {
        return preferences.a(s, Boolean.valueOf(defValue));
    }

    f<Boolean> booleanSetting(String s) {
        return preferences.a(s);
    }

    f<String> stringSetting(String s) {
        return preferences.c(s);
    }

    @Override
    protected String prefsName() {
        return "com.lorrafen.consent.CONSENT_SETTINGS";
    }
}
