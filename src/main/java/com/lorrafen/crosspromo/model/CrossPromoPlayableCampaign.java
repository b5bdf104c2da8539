package com.lorrafen.crosspromo.model;

/**
 * Always playable, whatever its promo type says; parceling and the URL list come from the web
 * campaign.
 */
public class CrossPromoPlayableCampaign extends CrossPromoWebCampaign {

    @Override
    public boolean isPlayable() {
        return true;
    }

    @Override
    public String toString() {
        return "CrossPromoPlayableCampaign{" +
                "campaignUrl='" + campaignUrl + '\'' +
                ", type='" + promoType + '\'' +
                ", id='" + promoId + '\'' +
                ", start=" + start +
                ", interval=" + interval +
                ", count=" + count +
                ", appPackageName='" + appPackageName + '\'' +
                '}';
    }
}
