/*
 * Settings for one placement: an integer on/off flag, a cache value and the campaigns attached to
 * it. Campaigns are filled through setCampaigns rather than from the placement JSON, and
 * findCampaign looks one up by promo id.
 */
package com.lorrafen.crosspromo.model;

import androidx.core.util.ObjectsCompat;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class PlacementConfig {

    @SerializedName("enabled")
    private int enabled;

    /**
     * The campaigns list is never replaced: setCampaigns refills this same list, so a list
     * obtained earlier from getCampaigns sees the new contents.
     */
    @Expose(deserialize = false)
    private ArrayList<Campaign> campaigns = new ArrayList<>();

    @SerializedName("cache")
    private int cache;

    public PlacementConfig() {
    }

    public static PlacementConfig create() {
        return new PlacementConfig();
    }

    public ArrayList<Campaign> getCampaigns() {
        return campaigns;
    }

    public void setCampaigns(ArrayList<Campaign> campaigns) {
        this.campaigns.clear();
        this.campaigns.addAll(campaigns);
    }

    /**
     * Returns the first campaign whose promo id equals campaignId, or null when the list is empty
     * or nothing matches. campaignId must not be null, because equals is called on it.
     */
    public Campaign findCampaign(String campaignId) {
        if (campaigns.isEmpty()) {
            return null;
        }

        for (Campaign campaign : campaigns) {
            if (campaignId.equals(campaign.getPromoId())) {
                return campaign;
            }
        }

        return null;
    }

    public boolean hasCampaigns() {
        return !campaigns.isEmpty();
    }

    public boolean isEnabled() {
        // Only the value 1 counts as enabled; 0, 2 and every other number read as disabled.
        return enabled == 1;
    }

    public int getCache() {
        return cache;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        PlacementConfig that = (PlacementConfig) o;

        if (!ObjectsCompat.equals(enabled, that.enabled)) return false;
        if (!ObjectsCompat.equals(cache, that.cache)) return false;

        if (getCampaigns().size() != that.getCampaigns().size()) {
            return false;
        }

        // The comparison depends on order: the same campaigns in a different order are unequal,
        // which matches the list hash that hashCode uses.
        for (int i = 0; i < campaigns.size(); i++) {
            if (!ObjectsCompat.equals(campaigns.get(i), that.campaigns.get(i))) {
                return false;
            }
        }

        return true;
    }

    @Override
    public int hashCode() {
        return ObjectsCompat.hash(enabled, campaigns, cache);
    }

    @Override
    public String toString() {
        return "PlacementConfig{" +
                "enabled='" + enabled + '\'' +
                ", cache=" + cache +
                ", campaigns=" + campaigns +
                '}';
    }

}
