/*
 * Value holder for the Amazon and BidMachine configs, compared by content. Instances come from the
 * Builder, whose build refuses to return a config that lacks either part.
 */
package com.lorrafen.ads.hb.config;

import androidx.core.util.ObjectsCompat;

import com.lorrafen.ads.hb.amazon.config.AmazonConfig;
import com.lorrafen.ads.hb.bidmachine.config.BidMachineConfig;

public class HeaderBiddingConfigImpl implements HeaderBiddingConfig {

    private AmazonConfig amazonConfig;
    private BidMachineConfig bidMachineConfig;

    @Override
    public AmazonConfig getAmazonConfig() {
        return amazonConfig;
    }

    @Override
    public BidMachineConfig getBidMachineConfig() {
        return bidMachineConfig;
    }

    @Override
    public String toString() {
        return "HeaderBiddingConfigImpl{" +
                "mAmazonConfig=" + amazonConfig +
                ", mBidMachineConfig=" + bidMachineConfig +
                '}';
    }

    @Override
    public boolean equals(Object object) {
        if (this == object) return true;
        // Comparing getClass excludes subclasses, so only two instances of exactly this class can
        // be equal.
        if (object == null || getClass() != object.getClass()) return false;
        HeaderBiddingConfigImpl that = (HeaderBiddingConfigImpl) object;
        return ObjectsCompat.equals(amazonConfig, that.amazonConfig) &&
                ObjectsCompat.equals(bidMachineConfig, that.bidMachineConfig);
    }

    @Override
    public int hashCode() {
        // Hashes the same two fields that equals compares, so equal configs always give the same
        // hash.
        return ObjectsCompat.hash(amazonConfig, bidMachineConfig);
    }

    /**
     * The Builder changes one instance in place and build returns that same object, so a with call
     * made after build also changes the config already returned.
     */
    public static class Builder {
        private HeaderBiddingConfigImpl config;

        public Builder() {
            config = new HeaderBiddingConfigImpl();
        }

        public Builder withAmazonConfig(AmazonConfig amazonConfig) {
            config.amazonConfig = amazonConfig;
            return this;
        }

        public Builder withBidMachineConfig(BidMachineConfig bidMachineConfig) {
            config.bidMachineConfig = bidMachineConfig;
            return this;
        }

        public HeaderBiddingConfigImpl build() {
            // Throws when either provider config is missing, whichever with call was skipped.
            if (config.amazonConfig == null || config.bidMachineConfig == null) {
                throw new IllegalArgumentException("HeaderBidding not configured");
            }
            return config;
        }
    }

}
