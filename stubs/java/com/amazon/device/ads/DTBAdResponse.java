/*
 * Stand-in for Amazon Publisher Services (com.amazon.device.ads.DTBAdResponse of
 * com.amazon.android:aps-sdk), which no registry here serves: the won slots and their bid as
 * MoPub keywords.
 */
package com.amazon.device.ads;

import java.util.Collections;
import java.util.List;

public class DTBAdResponse {

    private final List<DTBAdSize> adSizes;
    private final String bidId;

    DTBAdResponse(List<DTBAdSize> adSizes, String bidId) {
        this.adSizes = Collections.unmodifiableList(adSizes);
        this.bidId = bidId;
    }

    public List<DTBAdSize> getDTBAds() {
        return adSizes;
    }

    public String getMoPubKeywords() {
        StringBuilder slots = new StringBuilder();
        for (DTBAdSize size : adSizes) {
            if (slots.length() > 0) {
                slots.append(';');
            }
            slots.append(size.slotName());
        }
        return "amzn_b:" + bidId + ",amznslots:" + slots;
    }
}
