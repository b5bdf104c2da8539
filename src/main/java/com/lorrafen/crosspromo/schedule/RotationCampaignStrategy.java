/*
 * Rotates rewarded campaigns so that each one is offered once per round, using a map from promo id
 * to state that is stored as JSON in the preferences. The map holds -1 for never seen, 0 for due
 * this round and 1 for shown or app installed. loadImpressionMap rebuilds the map against the
 * config on each call. getNextCampaign marks its pick and saves the map, while getPreviewCampaign
 * makes the same pick and saves nothing.
 */
package com.lorrafen.crosspromo.schedule;

import android.content.Context;

import com.lorrafen.crosspromo.CrossPromoPreferences;
import com.lorrafen.crosspromo.model.Campaign;
import com.lorrafen.crosspromo.model.PlacementConfig;
import com.lorrafen.utils.StringUtils;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.HashSet;
import java.util.TreeMap;

public class RotationCampaignStrategy extends BaseCampaignStrategy {

    private final Gson gson = new Gson();

    RotationCampaignStrategy(Context context, CrossPromoPreferences settings) {
        super(context, settings);
    }

    @Override
    public Campaign getNextCampaign() {
        if (config == null) {
            return null;
        }

        if (!config.isEnabled()) {
            return null;
        }

        if (!config.hasCampaigns()) {
            return null;
        }

        TreeMap<String, Integer> impressionMap = loadImpressionMap(config,
                settings.getRewardedCampaign());
        // Unseen campaigns come first: while any -1 is in the map only those qualify, otherwise a
        // 0 does.
        int min = impressionMap.containsValue(-1) ? -1 : 0;
        // The pick is the first qualifying campaign in config order. Example: a stored map {a:1,
        // b:1} with config a, b, c gives c as -1, so c is returned and saved as 1. On the next
        // call all three are 1, the round resets to 0, and a is returned.
        for (Campaign reward : config.getCampaigns()) {
            if (StringUtils.isEmpty(reward.getPromoId())) {
                continue;
            }

            int shows = getCount(impressionMap, reward.getPromoId());
            if (shows <= min) {
                impressionMap.put(reward.getPromoId(), 1);
                settings.setRewardedCampaign(gson.toJson(impressionMap));
                return reward;
            }
        }

        return null;
    }

    @Override
    public Campaign getPreviewCampaign() {
        if (config == null) {
            return null;
        }

        if (!config.isEnabled()) {
            return null;
        }

        if (!config.hasCampaigns()) {
            return null;
        }

        TreeMap<String, Integer> impressionMap = loadImpressionMap(config,
                settings.getRewardedCampaign());
        int min = impressionMap.containsValue(-1) ? -1 : 0;
        for (Campaign reward : config.getCampaigns()) {
            if (StringUtils.isEmpty(reward.getPromoId())) {
                continue;
            }

            int shows = getCount(impressionMap, reward.getPromoId());
            // Makes the same choice as getNextCampaign but neither marks nor saves the map, so
            // repeated previews return the same campaign.
            if (shows <= min) {
                return reward;
            }
        }

        return null;
    }

    private int getCount(TreeMap<String, Integer> impressionMap, String promoId) {
        Integer shows = impressionMap.get(promoId);
        // An id missing from the map counts as unseen.
        return shows != null ? shows : -1;
    }

    private TreeMap<String, Integer> loadImpressionMap(PlacementConfig config, String value) {
        Type type = new TypeToken<TreeMap<String, Integer>>() {
        }.getType();
        TreeMap<String, Integer> impressionMap = gson.fromJson(value, type);

        if (impressionMap == null) {
            impressionMap = new TreeMap<>();
        }

        for (Campaign campaign : config.getCampaigns()) {
            // Campaigns new to the stored map start at -1; null ids are left out.
            if (campaign.getPromoId() != null && !impressionMap.containsKey(campaign.getPromoId())) {
                impressionMap.put(campaign.getPromoId(), -1);
            }
        }

        HashSet<String> toCorrect = new HashSet<>();
        for (String promoId : impressionMap.keySet()) {
            Integer impressions = impressionMap.get(promoId);

            Campaign campaign = config.findCampaign(promoId);
            if (campaign == null) {
                // Ids that are no longer in the config are collected here and removed after the
                // loop, so the key set is not changed while it is being iterated.
                toCorrect.add(promoId);
                continue;
            }

            if (isAppInstalled(campaign)) {
                // An installed app counts as shown, so its campaign is not picked while the app
                // stays installed.
                impressionMap.put(promoId, 1);
                continue;
            }

            if (impressionMap.containsKey(promoId)) {
                impressionMap.put(promoId, impressions);
            }
        }

        for (String promoId : toCorrect) {
            impressionMap.remove(promoId);
        }

        // Every campaign has been shown: start a new rotation round
        if (!impressionMap.containsValue(0) && !impressionMap.containsValue(-1)) {
            // Installed apps stay at 1 through the reset. If every app is installed, no entry
            // returns to 0 and both lookups return null.
            for (String promoId : impressionMap.keySet()) {
                Campaign campaign = config.findCampaign(promoId);
                if (campaign == null) {
                    continue;
                }

                if (!isAppInstalled(campaign)) {
                    impressionMap.put(promoId, 0);
                }
            }
        }

        return impressionMap;
    }
}
