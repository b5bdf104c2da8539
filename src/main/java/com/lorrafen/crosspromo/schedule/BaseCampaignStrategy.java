/*
 * Shared base for placement strategies: it holds the context, the preferences and the current
 * placement config, and returns null for every lookup a subclass does not override.
 */
package com.lorrafen.crosspromo.schedule;

import android.content.Context;

import com.lorrafen.crosspromo.CrossPromoPreferences;
import com.lorrafen.crosspromo.model.Campaign;
import com.lorrafen.crosspromo.model.PlacementConfig;
import com.lorrafen.utils.AppInfo;
import com.lorrafen.utils.StringUtils;

public abstract class BaseCampaignStrategy implements CampaignStrategy {

    final CrossPromoPreferences settings;
    private final Context context;

    /**
     * Null until setConfig is called; the subclass lookups return null while it is.
     */
    PlacementConfig config;

    BaseCampaignStrategy(Context context, CrossPromoPreferences settings) {
        this.context = context;
        this.settings = settings;
    }

    @Override
    public void setConfig(PlacementConfig config) {
        this.config = config;
    }

    @Override
    public Campaign getNextCampaign() {
        return null;
    }

    @Override
    public Campaign getCampaignForSession(int session) {
        return null;
    }

    @Override
    public Campaign getPreviewCampaign() {
        return null;
    }

    // True when the promoted app's package is set and already installed on the device
    boolean isAppInstalled(Campaign campaign) {
        // The isNotEmpty check runs first, so AppInfo is only asked about a package name that
        // passes it.
        return StringUtils.isNotEmpty(campaign.getAppPackageName()) && AppInfo.isAppInstalled(
                context, campaign.getAppPackageName());
    }
}
