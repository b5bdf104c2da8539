/*
 * Web dialog that loads a web campaign's remote URL into the web view.
 */
package com.lorrafen.crosspromo.ui;

import android.os.Bundle;
import android.view.View;

import com.lorrafen.crosspromo.model.Campaign;
import com.lorrafen.crosspromo.model.CrossPromoWebCampaign;

public class CrossPromoWebDialog extends CrossPromoBaseDialog {

    @Override
    public Campaign getCampaign() {
        // Campaigns that are not web campaigns yield null, so both the parent's onViewCreated and
        // the check below stop early.
        return getWebCampaign();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        CrossPromoWebCampaign campaign = getWebCampaign();
        if (campaign == null) {
            return;
        }

        String url = campaign.getCampaignUrl();
        webView.loadUrl(url);
    }

    public CrossPromoWebCampaign getWebCampaign() {
        if (super.getCampaign() instanceof CrossPromoWebCampaign) {
            return (CrossPromoWebCampaign) super.getCampaign();
        }
        return null;
    }

}
