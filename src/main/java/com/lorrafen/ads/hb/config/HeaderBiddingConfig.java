/*
 * Carries the per-provider settings for header bidding. createDefault fills both provider configs
 * with their defaults, so the builder's check that both are set passes.
 */
package com.lorrafen.ads.hb.config;

import com.lorrafen.ads.hb.amazon.config.AmazonConfig;
import com.lorrafen.ads.hb.bidmachine.config.BidMachineConfig;

public interface HeaderBiddingConfig {

    AmazonConfig getAmazonConfig();

    BidMachineConfig getBidMachineConfig();

    /**
     * Creates default configuration.
     *
     * @return new object of {@link HeaderBiddingConfig}
     */
    static HeaderBiddingConfig createDefault() {
        return new HeaderBiddingConfigImpl.Builder()
                .withAmazonConfig(AmazonConfig.createDefault())
                .withBidMachineConfig(BidMachineConfig.createDefault())
                .build();
    }

}
