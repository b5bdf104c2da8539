/*
 * Campaign that points to one web address, given by "campaign_url" in JSON. It appends that URL to
 * the base parcel layout. It reports the URL through getUrls as a one-element list, in place of
 * the empty list the base class returns.
 */
package com.lorrafen.crosspromo.model;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.core.util.ObjectsCompat;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class CrossPromoWebCampaign extends Campaign implements Parcelable {

    @SerializedName("campaign_url")
    String campaignUrl;

    /**
     * Gson builds objects through this no-arg constructor, so a JSON object without campaign_url
     * leaves the URL as an empty string rather than null.
     */
    public CrossPromoWebCampaign() {
        campaignUrl = "";
    }

    protected CrossPromoWebCampaign(Parcel in) {
        super(in);
        // The URL is read last, after the base fields, matching the order in writeToParcel.
        campaignUrl = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(campaignUrl);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<CrossPromoWebCampaign> CREATOR = new Creator<CrossPromoWebCampaign>() {
        @Override
        public CrossPromoWebCampaign createFromParcel(Parcel in) {
            return new CrossPromoWebCampaign(in);
        }

        @Override
        public CrossPromoWebCampaign[] newArray(int size) {
            return new CrossPromoWebCampaign[size];
        }
    };

    public String getCampaignUrl() {
        return campaignUrl;
    }

    @Override
    public boolean isPlayable() {
        return false;
    }

    @Override
    public String toString() {
        return "CrossPromoWebCampaign{" +
                "campaignUrl='" + campaignUrl + '\'' +
                ", type='" + promoType + '\'' +
                ", id='" + promoId + '\'' +
                ", start=" + start +
                ", interval=" + interval +
                ", count=" + count +
                ", appPackageName='" + appPackageName + '\'' +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        // The class must match and the base fields must be equal before the URL is compared;
        // hashCode mixes the base hash with the URL to stay consistent.
        if (!super.equals(o)) return false;

        CrossPromoWebCampaign that = (CrossPromoWebCampaign) o;

        return ObjectsCompat.equals(campaignUrl, that.campaignUrl);
    }

    @Override
    public int hashCode() {
        return ObjectsCompat.hash(super.hashCode(), campaignUrl);
    }

    public ArrayList<String> getUrlList() {
        // Builds a fresh list holding only campaignUrl on each call, so a caller may change it
        // freely; an empty URL still yields one element.
        return new ArrayList<String>() {{
            add(campaignUrl);
        }};
    }

    @Override
    public List getUrls() {
        return getUrlList();
    }
}
