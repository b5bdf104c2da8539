package com.belveren.drum.pad.machine.beat.target.nativeads.models;

import com.belveren.drum.pad.machine.beat.target.common.models.AdImage;

/**
 * The content of one native ad as NewsFeedAdView shows it. navigationType is "web" (domain shown)
 * or "store" (category, rating and votes shown).
 */
public class NativeAdData {

    private final String navigationType;
    private final String domain;
    private final String category;
    private final String subcategory;
    private final float rating;
    private final int votes;
    private final AdImage icon;
    private final String title;
    private final String advertisingLabel;
    private final String ctaText;
    private final String ageRestrictions;
    private final String disclaimer;

    public NativeAdData(String navigationType, String domain, String category, String subcategory,
                        float rating, int votes, AdImage icon, String title, String advertisingLabel,
                        String ctaText, String ageRestrictions, String disclaimer) {
        this.navigationType = navigationType;
        this.domain = domain;
        this.category = category;
        this.subcategory = subcategory;
        this.rating = rating;
        this.votes = votes;
        this.icon = icon;
        this.title = title;
        this.advertisingLabel = advertisingLabel;
        this.ctaText = ctaText;
        this.ageRestrictions = ageRestrictions;
        this.disclaimer = disclaimer;
    }

    public String getNavigationType() {
        return navigationType;
    }

    public String getDomain() {
        return domain;
    }

    public String getCategory() {
        return category;
    }

    public String getSubcategory() {
        return subcategory;
    }

    public float getRating() {
        return rating;
    }

    public int getVotes() {
        return votes;
    }

    public AdImage getIcon() {
        return icon;
    }

    public String getTitle() {
        return title;
    }

    public String getAdvertisingLabel() {
        return advertisingLabel;
    }

    public String getCtaText() {
        return ctaText;
    }

    public String getAgeRestrictions() {
        return ageRestrictions;
    }

    public String getDisclaimer() {
        return disclaimer;
    }
}
