/*
 * Stand-in for Google Play Billing (com.android.billingclient:billing 2.x), which no registry here
 * serves. Written from the calls the project makes; this store takes no payment: every user is unpaid.
 */
package com.android.billingclient.api;

/**
 * A past purchase (JSON and signature).
 */
public class PurchaseHistoryRecord {
    private final String originalJson;
    private final String signature;

    public PurchaseHistoryRecord(String originalJson, String signature) {
        this.originalJson = originalJson;
        this.signature = signature;
    }

    @Override
    public String toString() {
        return "PurchaseHistoryRecord. Json: " + originalJson;
    }
}
