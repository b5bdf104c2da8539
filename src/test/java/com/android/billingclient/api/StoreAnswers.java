package com.android.billingclient.api;

/** Test support: store answers the billing stand-in itself never gives (it sells nothing). */
public final class StoreAnswers {

    private StoreAnswers() {
    }

    public static BillingResult result(int responseCode) {
        return new BillingResult(responseCode, "");
    }
}
