/*
 * Persists three sets of A/B test groups, current, applied and divergent, in one preferences file,
 * each under its own key as a JSON object that maps test name to group. Saves serialize through
 * the mapper's toJson, and reads parse through parseGroups with "{}" as the default. The current
 * set can also be observed as raw text, and the applied and divergent sets can be removed
 * outright.
 */
package com.lorrafen.abtest.storage;

import android.content.Context;

import androidx.collection.ArrayMap;

import com.lorrafen.abtest.mapper.AbTestGroupMapper;
import com.lorrafen.abtest.logging.AbTestLogger;
import com.lorrafen.prefs.BasePrefs;

import com.google.gson.JsonSyntaxException;

import io.reactivex.Observable;

import java.util.Map;

public class AbTestStorage extends BasePrefs {

    private final AbTestGroupMapper mapper;

    public AbTestStorage(Context context, AbTestGroupMapper mapper) {
        super(context);
        this.mapper = mapper;
    }

    @Override
    protected String prefsName() {
        return "com.lorrafen.ads.SETTINGS";
    }

    /**
     * Checks whether the preferences contain the key at all, whatever its value; it works for any
     * key, including "current_ab_groups".
     */
    public boolean hasKey(String key) {
        return prefs.contains(key);
    }

    public void saveCurrentGroups(Map<String, String> groups) {
        String tests = mapper.toJson(groups);
        putString("current_ab_groups", tests);
    }

    /**
     * Emits the stored JSON text, not a parsed map, so subscribers must run it through parseGroups
     * themselves.
     */
    public Observable<String> observeCurrentGroups() {
        return observeString("current_ab_groups");
    }

    public Map<String, String> getCurrentGroups() {
        // Initialized before the try so that a caught exception still leaves an empty map to
        // return instead of null.
        Map<String, String> groups = new ArrayMap<>();
        try {
            // The "{}" default makes a key that was never saved read as an empty map.
            String tests = getString("current_ab_groups", "{}");
            groups = mapper.parseGroups(tests);
        } catch (JsonSyntaxException e) {
            AbTestLogger.logError("Can not parse current A/B test groups", e);
        }

        return groups;
    }

    public void saveAppliedGroups(Map<String, String> groups) {
        String tests = mapper.toJson(groups);
        putString("applied_ab_groups", tests);
    }

    /**
     * Removing the key, rather than saving an empty map, makes hasKey report false afterwards;
     * getAppliedGroups still returns an empty map.
     */
    public void clearAppliedGroups() {
        remove("applied_ab_groups");
    }

    public Map<String, String> getAppliedGroups() {
        Map<String, String> groups = new ArrayMap<>();
        try {
            String tests = getString("applied_ab_groups", "{}");
            groups = mapper.parseGroups(tests);
        } catch (JsonSyntaxException e) {
            AbTestLogger.logError("Can not parse applied A/B test groups", e);
        }

        return groups;
    }

    public void saveDivergentGroups(Map<String, String> groups) {
        String tests = mapper.toJson(groups);
        putString("divergent_ab_groups", tests);
    }

    /**
     * Same effect as clearAppliedGroups, for the divergent key; getDivergentGroups then reads the
     * "{}" default.
     */
    public void clearDivergentGroups() {
        remove("divergent_ab_groups");
    }

    public Map<String, String> getDivergentGroups() {
        Map<String, String> groups = new ArrayMap<>();
        try {
            String tests = getString("divergent_ab_groups", "{}");
            groups = mapper.parseGroups(tests);
        } catch (JsonSyntaxException e) {
            AbTestLogger.logError("Can not parse divergent A/B test groups", e);
        }

        return groups;
    }
}
