package com.android.billingclient.api;

import org.json.JSONException;

/** Test support: store answers the billing stand-in itself never gives (it takes no payment). */
public final class StoreAnswers {

    private StoreAnswers() {
    }

    public static BillingResult result(int responseCode) {
        return new BillingResult(responseCode, "");
    }

    /** The store holds a bought, acknowledged subscription to sku: the user is paid. */
    public static void paid(String sku) throws JSONException {
        BillingClient.owned.add(new Purchase("{\"orderId\":\"GPA.test\",\"productId\":\"" + sku
                + "\",\"purchaseToken\":\"token\",\"purchaseState\":1,\"acknowledged\":true}", "signature"));
    }

    /** Back to the stand-in's own answer: nothing bought. */
    public static void unpaid() {
        BillingClient.owned.clear();
    }
}
