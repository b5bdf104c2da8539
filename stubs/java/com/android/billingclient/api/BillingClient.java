/*
 * Stand-in for Google Play Billing (com.android.billingclient:billing 2.x), which no registry here
 * serves. Written from the calls the project makes; this store takes no payment: every user is unpaid.
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The store connection. Answers arrive on the main thread, as the real client's do. The store lists
 * every product it is asked about at one plain price, holds no purchases (only tests in this package
 * put one in {@link #owned}), and takes no payment: a purchase flow ends as USER_CANCELED.
 */
public abstract class BillingClient {

    public static final class SkuType {
        public static final String INAPP = "inapp";
        public static final String SUBS = "subs";
    }

    public static final class BillingResponseCode {
        public static final int FEATURE_NOT_SUPPORTED = -2;
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int BILLING_UNAVAILABLE = 3;
        public static final int ITEM_UNAVAILABLE = 4;
    }

    /** The price every listed product has, in micros of PRICE_CURRENCY. */
    static final long PRICE_MICROS = 4_990_000L;
    static final String PRICE_CURRENCY = "USD";

    /** Subscriptions the store holds for the user: empty, unless a test in this package adds one. */
    static final List<Purchase> owned = new java.util.concurrent.CopyOnWriteArrayList<>();

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public abstract void startConnection(BillingClientStateListener listener);

    public abstract void endConnection();

    public abstract boolean isReady();

    public abstract Purchase.PurchasesResult queryPurchases(String skuType);

    public abstract void queryPurchaseHistoryAsync(String skuType, PurchaseHistoryResponseListener listener);

    public abstract void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener listener);

    public abstract BillingResult launchBillingFlow(Activity activity, BillingFlowParams params);

    public abstract void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener listener);

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * Does nothing here, so build() succeeds without it, whereas the real 2.x builder throws
         * IllegalArgumentException when pending purchases were not enabled.
         */
        public Builder enablePendingPurchases() {
            return this;
        }

        public BillingClient build() {
            if (listener == null) {
                throw new IllegalArgumentException("Please provide a valid listener for purchases updates.");
            }
            return new StoreClient(listener);
        }
    }

    private static final class StoreClient extends BillingClient {
        private final Handler main = new Handler(Looper.getMainLooper());
        private final PurchasesUpdatedListener purchasesListener;
        private boolean ready;

        StoreClient(PurchasesUpdatedListener purchasesListener) {
            this.purchasesListener = purchasesListener;
        }

        @Override
        public void startConnection(BillingClientStateListener listener) {
            // Always succeeds after one main-thread post and never reports a disconnect, unlike
            // the real client, which binds to the Play Store service.
            main.post(() -> {
                ready = true;
                listener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK, ""));
            });
        }

        @Override
        public void endConnection() {
            ready = false;
        }

        @Override
        public boolean isReady() {
            return ready;
        }

        @Override
        public Purchase.PurchasesResult queryPurchases(String skuType) {
            List<Purchase> purchases = SkuType.SUBS.equals(skuType) ? new ArrayList<>(owned) : new ArrayList<Purchase>();
            return new Purchase.PurchasesResult(new BillingResult(BillingResponseCode.OK, ""), purchases);
        }

        @Override
        public void queryPurchaseHistoryAsync(String skuType, PurchaseHistoryResponseListener listener) {
            main.post(() -> listener.onPurchaseHistoryResponse(new BillingResult(BillingResponseCode.OK, ""),
                    new ArrayList<PurchaseHistoryRecord>()));
        }

        @Override
        public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener listener) {
            List<SkuDetails> listed = new ArrayList<>();
            try {
                for (String sku : params.getSkusList()) {
                    // Every asked sku is listed, whether or not it exists, at 4,990,000 micros,
                    // shown as $4.99; the real client leaves unknown products out.
                    listed.add(new SkuDetails(new org.json.JSONObject().put("productId", sku)
                            .put("type", params.getSkuType())
                            .put("price", String.format(Locale.US, "$%.2f", PRICE_MICROS / 1_000_000d))
                            .put("price_amount_micros", PRICE_MICROS)
                            .put("price_currency_code", PRICE_CURRENCY).toString()));
                }
            } catch (org.json.JSONException e) {
                throw new IllegalStateException(e);
            }
            main.post(() -> listener.onSkuDetailsResponse(new BillingResult(BillingResponseCode.OK, ""), listed));
        }

        @Override
        public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
            // No purchase screen opens: the call returns OK, then the listener gets USER_CANCELED
            // with a null purchase list.
            BillingResult cancelled = new BillingResult(BillingResponseCode.USER_CANCELED,
                    "No payment taken for " + params.getSku());
            main.post(() -> purchasesListener.onPurchasesUpdated(cancelled, null));
            return new BillingResult(BillingResponseCode.OK, "");
        }

        @Override
        public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener listener) {
            // Reports OK without acknowledging anything.
            main.post(() -> listener.onAcknowledgePurchaseResponse(new BillingResult(BillingResponseCode.OK, "")));
        }
    }
}
