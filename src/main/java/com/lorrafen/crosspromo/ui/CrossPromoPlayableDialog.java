/*
 * Web dialog for playable campaigns that prefers a locally cached copy of the campaign page over
 * its remote URL.
 */
package com.lorrafen.crosspromo.ui;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import com.lorrafen.crosspromo.CampaignCache;
import com.lorrafen.crosspromo.model.Campaign;
import com.lorrafen.crosspromo.model.CrossPromoPlayableCampaign;
import com.lorrafen.crosspromo.model.CrossPromoWebCampaign;
import com.lorrafen.crosspromo.util.FileUtils;
import com.lorrafen.utils.StringUtils;

public class CrossPromoPlayableDialog extends CrossPromoBaseDialog {

    @Override
    public Campaign getCampaign() {
        // Non-playable campaigns yield null here, so the parent's onViewCreated returns before any
        // setup.
        return getPlayableCampaign();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        CrossPromoWebCampaign campaign = getPlayableCampaign();
        if (campaign == null) {
            return;
        }

        String url = campaign.getCampaignUrl();
        if (campaign.isPlayable()) {
            String path = null;
            Context context = getContext();
            if (context != null) {
                path = CampaignCache.getCachePath(context, campaign.getCampaignUrl());
            }
            if (StringUtils.isNotEmpty(path) && FileUtils.fileExists(path)) {
                url = "file://" + path;
            }
        }

        webView.loadUrl(url);
    }

    public CrossPromoPlayableCampaign getPlayableCampaign() {
        // Returns null when the stored campaign is missing or of another type.
        if (super.getCampaign() instanceof CrossPromoPlayableCampaign) {
            return (CrossPromoPlayableCampaign) super.getCampaign();
        }
        return null;
    }
}
