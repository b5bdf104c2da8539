package com.lorrafen.ads.banner;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Stores banner ad unit ids.
 * Keeps track of current ad unit and provide interface to advance.
 */

class AdUnitRotator {
    private List<String> adUnits = new ArrayList<>();
    private int index = 0;

    /**
     * @return true if at least one adUnit provided.
     */
    public boolean hasAdUnits() {
        return adUnits.size() > 0;
    }

    /**
     * Sets ad unit ids
     */
    public void setAdUnits(String... ids) {
        adUnits.clear();
        for (String id : ids) {
            if (!TextUtils.isEmpty(id)) {
                adUnits.add(id);
            }
        }
        if (index >= adUnits.size()) {
            reset();
        }
    }

    public void reset() {
        index = 0;
    }

    /**
     * Advances to the next ad unit.
     * After the last one, starts from beginning.
     */
    public void advance() {
        if (adUnits.size() <= 1) {
            return;
        }

        if (adUnits.size() > index + 1) {
            index++;
        } else {
            index = 0;
        }
    }

    /**
     * Returns current adUnit id.
     */
    public String current() {
        if (index >= adUnits.size()) {
            return null;
        }
        return adUnits.get(index);
    }
}
