/*
 * Pairs a session-based strategy for the main placement with a rotation strategy for the rewarded
 * placement, and picks which campaigns to cache ahead. applyConfig must run first, because until
 * then neither strategy holds a config and every lookup returns null, including the rewarded
 * preview that selectCampaigns appends.
 */
package com.lorrafen.crosspromo.schedule;

import android.content.Context;

import com.lorrafen.crosspromo.CrossPromoPreferences;
import com.lorrafen.crosspromo.model.Campaign;
import com.lorrafen.crosspromo.model.CrossPromoConfig;

import java.util.ArrayList;
import java.util.concurrent.ConcurrentSkipListMap;

/**
 * Determines scheduled campaign of appropriate type and return relevant set of campaigns data.
 */
public class CampaignScheduler {

    private final CampaignStrategy scheduledStrategy;
    private final CampaignStrategy rotationStrategy;

    public CampaignScheduler(Context context, CrossPromoPreferences settings) {
        this.scheduledStrategy = new ScheduledCampaignStrategy(context, settings);
        this.rotationStrategy = new RotationCampaignStrategy(context, settings);
    }

    public CampaignStrategy getScheduledStrategy() {
        return scheduledStrategy;
    }

    public CampaignStrategy getRotationStrategy() {
        return rotationStrategy;
    }

    public void applyConfig(CrossPromoConfig config) {
        scheduledStrategy.setConfig(config.getMain());
        rotationStrategy.setConfig(config.getRewarded());
    }

    public ArrayList<Campaign> selectCampaigns(CrossPromoConfig config, int session) {
        int toCache = config.getMain().getCache();
        // The cache size is clamped: 0, a negative value or 7 becomes 5, while 3 stays 3.
        if (toCache <= 0 || toCache > 5) {
            toCache = 5;
        }

        // The map is sorted by session number, so the result lists main campaigns in the order
        // they come due.
        ConcurrentSkipListMap<Integer, Campaign> schedule = new ConcurrentSkipListMap<>();

        if (config.isMainEnabled()) {
            int scheduled = 0;
            for (Campaign campaign : config.getMain().getCampaigns()) {
                // Stops once toCache sessions have been counted.
                if (scheduled == toCache) {
                    break;
                }

                if (!campaign.isPlayable()) {
                    continue;
                }

                int nextSession = ScheduledCampaignStrategy.computeNextSession(campaign, session);
                // Only the first campaign in config order claims a session. With session 0, every
                // campaign maps to -1, so only the first playable one is kept.
                if (schedule.containsKey(nextSession)) {
                    continue;
                }

                boolean scheduledOnDate = false;
                // If a campaign already picked is also due at this session, the newcomer is not
                // added but still uses up a cache slot.
                for (Campaign scheduledCampaign : schedule.values()) {
                    scheduledOnDate = scheduledCampaign.isDueAt(nextSession);
                    if (scheduledOnDate) {
                        scheduled++;
                        break;
                    }
                }
                if (!scheduledOnDate) {
                    schedule.putIfAbsent(nextSession, campaign);
                    scheduled++;
                }
            }
        }

        ArrayList<Campaign> result = new ArrayList<>(schedule.values());
        if (config.isRewardedEnabled()) {
            // The rewarded preview goes after the main campaigns and does not count toward
            // toCache.
            Campaign prevCampaign = this.rotationStrategy.getPreviewCampaign();
            if (prevCampaign != null) {
                result.add(prevCampaign);
            }
        }

        return result;
    }
}
