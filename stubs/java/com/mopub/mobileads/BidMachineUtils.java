/*
 * Stand-in for the BidMachine MoPub adapter's helper (com.mopub.mobileads.BidMachineUtils of
 * io.bidmachine:ads.adapters.mopub), which no registry here serves: bid parameters as MoPub
 * keywords, "key:value" pairs joined by commas.
 */
package com.mopub.mobileads;

import java.util.Map;

public class BidMachineUtils {

    public static String toMopubKeywords(Map<String, String> params) {
        StringBuilder keywords = new StringBuilder();
        if (params == null) {
            return keywords.toString();
        }
        for (Map.Entry<String, String> entry : params.entrySet()) {
            if (keywords.length() > 0) {
                keywords.append(',');
            }
            keywords.append(entry.getKey()).append(':').append(entry.getValue());
        }
        return keywords.toString();
    }
}
