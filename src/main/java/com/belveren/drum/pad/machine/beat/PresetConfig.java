/*
 * Holds preset-related constants and builders for config addresses, and forwards preset unlock
 * checks and updates to AppUtils.
 */
package com.belveren.drum.pad.machine.beat;

import android.content.Context;

public abstract class PresetConfig {

    /**
     * Both values are public and non-final, so any code can reassign them.
     */
    public static int primaryCode = 142;
    public static int builtInPresetId = 87;

    /**
     * Compares against the decimal text, so "87" matches while builtInPresetId is 87. A null
     * argument throws.
     */
    static boolean matchesBuiltInPresetId(String presetId) {
        return presetId.equals("" + builtInPresetId);
    }

    public static boolean isPresetUnlocked(Context context, int presetId) {
        return AppUtils.isPresetUnlocked(context, presetId);
    }

    public static boolean unlockPreset(Context context, int presetId) {
        return AppUtils.unlockPreset(context, presetId);
    }

    /**
     * Only the three known A/B variant names add a suffix before ".json"; any other value,
     * including an empty string, gives the base name. For example, "ab_test_content_hard" yields
     * the base plus "_hard.json". A null variant throws NullPointerException.
     */
    public static String getPresetsConfigUrl(String abVariant) {
        final String base = "http://cdn.example/android/files/dpm/presets_configs/presets_config_v12";
        String url = base;
        switch (abVariant) {
            case "ab_test_content_light":
                url += "_light";
                break;
            case "ab_test_content_medium":
                url += "_medium";
                break;
            case "ab_test_content_hard":
                url += "_hard";
                break;
        }
        url += ".json";
        return url;
    }

    public static String getCrossPromoUrl() {
        return "http://promo.example:3550/dpm/2.0.0/cross_promo.json";
    }
}
