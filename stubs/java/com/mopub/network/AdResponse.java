/*
 * Stand-in for MoPub's ad-server response (com.mopub.network.AdResponse of com.mopub:mopub-sdk),
 * which no registry here serves. getAdapterExtras is not in stock MoPub; the project's fork has it.
 */
package com.mopub.network;

import java.util.Collections;
import java.util.Map;

public class AdResponse {

    private final String customEventClassName;
    private final Map<String, String> serverExtras;
    private final Map<String, String> adapterExtras;
    private final String creativeId;
    private final ImpressionData impressionData;
    private final String beforeLoadUrl;

    /**
     * MoPub builds responses with AdResponse.Builder; here AdLoader calls this constructor
     * directly.
     */
    AdResponse(String customEventClassName, Map<String, String> serverExtras,
               Map<String, String> adapterExtras, String creativeId,
               ImpressionData impressionData, String beforeLoadUrl) {
        this.customEventClassName = customEventClassName;
        this.serverExtras = Collections.unmodifiableMap(serverExtras);
        this.adapterExtras = Collections.unmodifiableMap(adapterExtras);
        this.creativeId = creativeId;
        this.impressionData = impressionData;
        this.beforeLoadUrl = beforeLoadUrl;
    }

    public Map<String, String> getServerExtras() {
        return serverExtras;
    }

    public String getCustomEventClassName() {
        return customEventClassName;
    }

    public Map<String, String> getAdapterExtras() {
        return adapterExtras;
    }

    /** The stand-in server answers no DSP creatives. */
    public String getDspCreativeId() {
        return null;
    }

    public String getCreativeId() {
        return creativeId;
    }

    public ImpressionData getImpressionData() {
        return impressionData;
    }

    public String getBeforeLoadUrl() {
        return beforeLoadUrl;
    }
}
