/*
 * Stand-in for MoPub's impression-level revenue data (com.mopub.network.ImpressionData of
 * com.mopub:mopub-sdk), which no registry here serves. The stand-in ad server fills it in.
 */
package com.mopub.network;

import org.json.JSONException;
import org.json.JSONObject;

public class ImpressionData {

    private final String adUnitId;
    private final String currency;
    private final Double publisherRevenue;
    private final String networkName;

    ImpressionData(String adUnitId, String currency, Double publisherRevenue, String networkName) {
        this.adUnitId = adUnitId;
        this.currency = currency;
        this.publisherRevenue = publisherRevenue;
        this.networkName = networkName;
    }

    public String getCurrency() {
        return currency;
    }

    public Double getPublisherRevenue() {
        return publisherRevenue;
    }

    public JSONObject getJsonRepresentation() {
        JSONObject json = new JSONObject();
        try {
            json.put("adunit_id", adUnitId);
            json.put("currency", currency);
            json.put("publisher_revenue", publisherRevenue);
            json.put("network_name", networkName);
        } catch (JSONException ignored) {
            // keys and values are plain
        }
        return json;
    }
}
