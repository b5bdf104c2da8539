/*
 * Pairs the two placement settings, main and rewarded, read from the "main" and "rewarded" JSON
 * keys, and answers combined questions by delegating to each PlacementConfig. The whole config
 * counts as enabled, or as having campaigns, when either placement does.
 */
package com.lorrafen.crosspromo.model;

import androidx.core.util.ObjectsCompat;

import com.google.gson.annotations.SerializedName;

/**
 * Container for cross promo config data
 */

public class CrossPromoConfig {

    @SerializedName("main")
    private PlacementConfig main;

    @SerializedName("rewarded")
    private PlacementConfig rewarded;

    /**
     * Both placements start as empty PlacementConfig objects, so the delegating queries have an
     * object to call on until a setter replaces one. An empty placement reports disabled, because
     * enabled is 0, and reports no campaigns.
     */
    public CrossPromoConfig() {
        main = PlacementConfig.create();
        rewarded = PlacementConfig.create();
    }

    public static CrossPromoConfig create() {
        return new CrossPromoConfig();
    }

    public PlacementConfig getMain() {
        return main;
    }

    public void setMain(PlacementConfig main) {
        this.main = main;
    }

    public PlacementConfig getRewarded() {
        return rewarded;
    }

    public void setRewarded(PlacementConfig rewarded) {
        this.rewarded = rewarded;
    }

    public boolean isEnabled() {
        return isMainEnabled() || isRewardedEnabled();
    }

    public boolean hasCampaigns() {
        return hasMainCampaigns() || hasRewardedCampaigns();
    }

    public boolean isMainEnabled() {
        return main.isEnabled();
    }

    public boolean isRewardedEnabled() {
        return rewarded.isEnabled();
    }

    public boolean hasMainCampaigns() {
        return main.hasCampaigns();
    }

    public boolean hasRewardedCampaigns() {
        return rewarded.hasCampaigns();
    }


    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        CrossPromoConfig that = (CrossPromoConfig) o;

        // Equality rests on PlacementConfig.equals, which compares enabled, cache and the campaign
        // lists in order.
        return ObjectsCompat.equals(main, that.main) &&
                ObjectsCompat.equals(rewarded, that.rewarded);
    }

    @Override
    public int hashCode() {
        return ObjectsCompat.hash(main, rewarded);
    }

    @Override
    public String toString() {
        return "CrossPromoConfig{" +
                "main=" + main +
                ", rewarded=" + rewarded +
                '}';
    }

}
