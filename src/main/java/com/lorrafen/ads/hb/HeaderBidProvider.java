package com.lorrafen.ads.hb;

import android.content.Context;

import com.lorrafen.ads.AdFormat;
import com.lorrafen.ads.hb.amazon.AmazonBidProvider;
import com.lorrafen.ads.hb.bidmachine.BidMachineBidder;
import com.lorrafen.ads.hb.config.HeaderBiddingConfig;

import static com.lorrafen.ads.AdsLog.logVerbose;
import static com.lorrafen.ads.LogCategory.SDK;
import static com.lorrafen.utils.StringUtils.isNotEmpty;

public class HeaderBidProvider {

    private final BidMachineBidder bidMachineProvider;

    private final AmazonBidProvider amazonProvider;

    public HeaderBidProvider(Context context) {
        this.amazonProvider = new AmazonBidProvider(context);
        this.bidMachineProvider = new BidMachineBidder(context);
    }

    /**
     * Method returns last bids cached from requests on available header-bidding providers.
     *
     * @param adFormat - {@link AdFormat} to get bid for
     * @return string with appended bids from enabled header-bid providers. Might be empty
     */
    public String getBid(AdFormat adFormat) {
        // Returning before either cache is touched matters, because reading a cache takes the bid
        // out of it.
        if (!isEnabled()) {
            return "";
        }
        StringBuilder resultBid = new StringBuilder();
        // get amazon bid
        String amazonBid = amazonProvider.getBidString(adFormat);
        if (isNotEmpty(amazonBid)) {
            resultBid.append(amazonBid);
        }
        // get bid machine bid
        String bidMachineBid = bidMachineProvider.getBid(adFormat);
        if (isNotEmpty(bidMachineBid)) {
            // The comma is added only when something comes before it, so a lone bid never gets a
            // leading or trailing separator.
            if (isNotEmpty(resultBid)) {
                resultBid.append(",");
            }
            resultBid.append(bidMachineBid);
        }
        logVerbose(SDK, "BidProvider HB. Final bid for %s = %s", adFormat, resultBid);
        return resultBid.toString();
    }

    /**
     * Updates config on all header-bidding providers.
     */
    public void updateConfig(HeaderBiddingConfig config) {
        logVerbose(SDK, "BidProvider HB. config update");
        // The config and both of its sub-configs must be non-null; each provider decides on its
        // own whether to re-initialize.
        amazonProvider.updateConfig(config.getAmazonConfig());
        bidMachineProvider.updateConfig(config.getBidMachineConfig());
    }

    private boolean isEnabled() {
        return amazonProvider.isEnabled() || bidMachineProvider.isEnabled();
    }

}
