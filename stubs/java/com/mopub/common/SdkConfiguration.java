/*
 * Stand-in for MoPub's start-up configuration (com.mopub.common.SdkConfiguration of
 * com.mopub:mopub-sdk), which no registry here serves.
 */
package com.mopub.common;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SdkConfiguration {

    private final String adUnitId;
    /**
     * Adapter configurations are only stored: nothing in this stub initializes the networks they
     * name, unlike MoPub, which starts them during initializeSdk.
     */
    private final Map<String, Map<String, String>> mediatedNetworkConfigurations;
    private final List<String> additionalNetworks;

    private SdkConfiguration(Builder builder) {
        this.adUnitId = builder.adUnitId;
        this.mediatedNetworkConfigurations = Collections.unmodifiableMap(builder.mediatedNetworkConfigurations);
        this.additionalNetworks = Collections.unmodifiableList(builder.additionalNetworks);
    }

    String getAdUnitId() {
        return adUnitId;
    }

    public static class Builder {
        private final String adUnitId;
        private final Map<String, Map<String, String>> mediatedNetworkConfigurations = new HashMap<>();
        private final List<String> additionalNetworks = new ArrayList<>();

        public Builder(String adUnitId) {
            this.adUnitId = adUnitId;
        }

        public Builder withMediatedNetworkConfiguration(String adapterConfigurationClass,
                                                        Map<String, String> configuration) {
            mediatedNetworkConfigurations.put(adapterConfigurationClass, configuration);
            return this;
        }

        public Builder withAdditionalNetwork(String adapterConfigurationClass) {
            additionalNetworks.add(adapterConfigurationClass);
            return this;
        }

        public SdkConfiguration build() {
            return new SdkConfiguration(this);
        }
    }
}
