package com.lorrafen.crosspromo;

import android.content.Context;
import android.text.TextUtils;

import com.lorrafen.crosspromo.logging.CrossPromoLogger;
import com.lorrafen.prefs.BasePrefs;

import io.reactivex.Observable;

/**
 * CrossPromo SDK storage. Stores last promo session number, impression counts of campaigns
 * and the rewarded campaign
 */
public class CrossPromoPreferences extends BasePrefs {
    /**
     * Storage uses the file name returned by prefsName(), so all keys below share that one file.
     */
    CrossPromoPreferences(final Context context) {
        super(context);
    }

    /**
     * Increment impression count for campaign
     * @param campaignId id of campaign
     */
    void incrementImpressions(String campaignId) {
        if (TextUtils.isEmpty(campaignId)) {
            CrossPromoLogger.logConfig("CampaignId is empty. Ignore impression increment");
            return;
        }

        // Example: campaignId "abc" gives the key "cross_promo_abc_impressions".
        final String impressionKey = buildImpressionKey(IMPRESSIONS_KEY, campaignId);
        // An empty key means no per-campaign slot exists, so the increment is skipped.
        if (TextUtils.isEmpty(impressionKey)) {
            return;
        }

        updateImpressions(impressionKey);
    }

    /**
     * Returns impression count for campaignId, it equals to zero for unknown campaigns
     * @param campaignId id of campaign
     * @return impression count for campaignId, it equals to zero for unknown campaigns
     */
    public Observable<Integer> getImpressions(final String campaignId) {
        if (TextUtils.isEmpty(campaignId)) {
            CrossPromoLogger.logConfig("CampaignId is empty. Ignore");
            return Observable.just(0);
        }

        final String impressionKey = buildImpressionKey(IMPRESSIONS_KEY, campaignId);
        // Same fallback as an empty campaignId: report zero rather than read a shared key.
        if (TextUtils.isEmpty(impressionKey)) {
            return Observable.just(0);
        }

        return observeInt(impressionKey, 0);
    }

    /**
     * Increments the stored impression count
     * @param impressionKey key for current impression
     */
    private void updateImpressions(final String impressionKey) {
        // Reads the stored count, defaulting to 0, and writes back count + 1, so the first
        // impression stores 1.
        observeInt(impressionKey, 0)
                .take(1L)
                .map(impression -> impression + 1)
                .doOnNext(impression -> saveImpressions(impressionKey, impression))
                .subscribe();
    }

    /**
     * Stores number of impressions on prefs.
     * @param impressionKey key for current impression
     * @param impression current number impression
     */
    private void saveImpressions(final String impressionKey, Integer impression) throws Exception {
        putInt(impressionKey, impression);
    }

    void setLastPromoSessionNumber(int sessionNumber) {
        putInt(LAST_PROMO_SESSION_NUMBER_KEY, sessionNumber);
    }

    int getLastPromoSessionNumber() {
        // Defaults to 0 before any session number has been saved.
        return getInt(LAST_PROMO_SESSION_NUMBER_KEY, 0);
    }

    public void setRewardedCampaign(String campaign) {
        // Despite its name, this key holds the rewarded campaign string.
        putString(CAMPAIGN_IMPRESSIONS, campaign);
    }

    public String getRewardedCampaign() {
        // Returns "" when no rewarded campaign was stored.
        return getString(CAMPAIGN_IMPRESSIONS, "");
    }

    /**
     * Build impression key
     * @param template template for impression key
     * @param campaignId campaignId
     * @return build impression key
     */
    private String buildImpressionKey(String template, String campaignId) {
        if (TextUtils.isEmpty(template)) {
            return "";
        }

        if (TextUtils.isEmpty(campaignId)) {
            return "";
        }

        // Only the "<campaign_id>" placeholder is replaced, so each campaign gets its own key.
        return template.replace("<campaign_id>", campaignId);
    }

    @Override
    protected String prefsName() {
        return "com.lorrafen.ads.CROSS_PROMO_SETTINGS";
    }

    private static final String IMPRESSIONS_KEY = "cross_promo_<campaign_id>_impressions";
    private static final String LAST_PROMO_SESSION_NUMBER_KEY = "last_promo_session_number";
    private static final String CAMPAIGN_IMPRESSIONS = "campaign_rewarded_impressions";
}
