/*
 * Picks the main-placement campaign to show at a given session number, and computes when each
 * campaign next comes due.
 */
package com.lorrafen.crosspromo.schedule;

import android.content.Context;

import com.lorrafen.crosspromo.CrossPromoPreferences;
import com.lorrafen.crosspromo.logging.CrossPromoLogger;
import com.lorrafen.crosspromo.model.Campaign;
import com.lorrafen.utils.StringUtils;

public class ScheduledCampaignStrategy extends BaseCampaignStrategy {

    ScheduledCampaignStrategy(Context context, CrossPromoPreferences settings) {
        super(context, settings);
    }

    static int computeNextSession(Campaign campaign, int session) {
        // Session numbers of 0 and below have no next session and give -1.
        if (session <= 0) {
            return -1;
        }

        if (session < campaign.getStart()) {
            return campaign.getStart();
        }

        // From start onward, this gives the first due session strictly after the given one: start
        // 3, interval 4 and session 10 give (10-3)/4 = 1, counter 2, result 11.
        int counter = (int) (Math.floor(
                (session - campaign.getStart()) / campaign.getInterval()) + 1.0);

        return campaign.getStart() + counter * campaign.getInterval();
    }

    @Override
    public Campaign getCampaignForSession(int session) {
        if (config == null) {
            return null;
        }

        if (!config.isEnabled()) {
            return null;
        }

        // The result is the first campaign in config order that is due now, whose app is not
        // installed, that has a promo id and that has been shown fewer times than its count.
        for (Campaign campaign : config.getCampaigns()) {
            if (!campaign.isDueAt(session)) {
                continue;
            }

            if (isAppInstalled(campaign)) {
                continue;
            }

            if (StringUtils.isEmpty(campaign.getPromoId())) {
                continue;
            }

            // Blocks the calling thread until the first stored count arrives; an empty stream
            // makes blockingGet throw.
            Integer shows = settings.getImpressions(campaign.getPromoId())
                    .take(1L)
                    .singleOrError().blockingGet();
            // With a count of 3, a campaign already shown 3 times is skipped.
            if (shows >= campaign.getCount()) {
                CrossPromoLogger.logInfo("Target impressions count %d reached. Ignore show",
                        campaign.getCount());
                continue;
            }

            CrossPromoLogger.logInfo("Campaign %s", campaign.toString());
            return campaign;
        }

        CrossPromoLogger.logInfo("There is no scheduled campaigns on %d session", session);
        return null;
    }
}
