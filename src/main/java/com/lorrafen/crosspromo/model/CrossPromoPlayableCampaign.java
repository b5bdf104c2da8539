package com.lorrafen.crosspromo.model;

import android.os.Parcel;

/**
 * Always playable, whatever its promo type says; the fields it parcels and the URL list come from
 * the web campaign, and its own CREATOR brings it back as a playable campaign.
 */
public class CrossPromoPlayableCampaign extends CrossPromoWebCampaign {

    public CrossPromoPlayableCampaign() {}

    protected CrossPromoPlayableCampaign(Parcel in) {
        super(in);
    }

    public static final Creator<CrossPromoPlayableCampaign> CREATOR = new Creator<CrossPromoPlayableCampaign>() {
        @Override
        public CrossPromoPlayableCampaign createFromParcel(Parcel in) {
            return new CrossPromoPlayableCampaign(in);
        }

        @Override
        public CrossPromoPlayableCampaign[] newArray(int size) {
            return new CrossPromoPlayableCampaign[size];
        }
    };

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
