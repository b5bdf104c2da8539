/*
 * Stand-in for Google Play Billing (com.android.billingclient:billing 2.x), which no registry here
 * serves. Written from the calls the project makes; this store takes no payment: every user is unpaid.
 */
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.List;

public class SkuDetailsParams {
    private String skuType;
    private List<String> skusList;

    public static Builder newBuilder() {
        return new Builder();
    }

    public String getSkuType() {
        return skuType;
    }

    public List<String> getSkusList() {
        return skusList;
    }

    public static class Builder {
        private final SkuDetailsParams params = new SkuDetailsParams();

        public Builder setSkusList(List<String> skusList) {
            params.skusList = new ArrayList<>(skusList);
            return this;
        }

        public Builder setType(String type) {
            params.skuType = type;
            return this;
        }

        public SkuDetailsParams build() {
            return params;
        }
    }
}
