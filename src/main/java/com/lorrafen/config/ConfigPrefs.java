/*
 * Stores the main config, the app version it was saved for and the cross-promo config as strings
 * in one private SharedPreferences file, and exposes both configs as string streams for
 * ConfigManager.
 */
package com.lorrafen.config;

import android.content.Context;
import android.content.SharedPreferences;

import com.lorrafen.prefs.BasePrefs;
import com.lorrafen.utils.AppInfo;

import io.reactivex.Observable;

public class ConfigPrefs extends BasePrefs {

    ConfigPrefs(Context context) {
        super(context);
    }

    void saveConfig(String config) {
        saveConfigAndVersion(config, false);
    }

    //region Config
    public void saveConfigAndVersion(String config, boolean updateAppVersion) {
        // The version is written in the same apply as the config only when updateAppVersion is
        // true; saveConfig passes false.
        SharedPreferences.Editor editor = prefs.edit()
                .putString("config", config);
        if (updateAppVersion) {
            editor.putString("config_app_version", AppInfo.getAppVersionName(context));
        }
        editor.apply();
    }

    public void saveCrossPromoConfig(String config) {
        putString("config_crosspromo", config);
    }

    /**
     * A version never saved reads as the empty default, which differs from any non-empty version
     * name, so such a config counts as belonging to another version.
     */
    boolean isConfigVersionCurrent() {
        return getString("config_app_version", "").equals(AppInfo.getAppVersionName(context));
    }

    Observable<String> getConfig() {
        return observeString("config");
    }

    Observable<String> getCrossPromoConfig() {
        return observeString("config_crosspromo");
    }

    //endregion Config

    @Override
    protected String prefsName() {
        return "com.lorrafen.consent.CONFIG_SETTINGS";
    }
}
