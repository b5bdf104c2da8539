/*
 * Stand-in for BidMachine (io.bidmachine.BidMachineFetcher of io.bidmachine:ads), which no
 * registry here serves: the won bid of a request as the parameters an ad request carries.
 */
package io.bidmachine;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class BidMachineFetcher {

    public static Map<String, String> fetch(AdRequest<?> request) {
        Map<String, String> params = new HashMap<>();
        if (request == null || request.auctionResult == null) {
            return params;
        }
        params.put("bm_id", request.auctionResult.getId());
        params.put("bm_pf", String.format(Locale.US, "%.2f", request.auctionResult.getPrice()));
        return params;
    }
}
