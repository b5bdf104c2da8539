/*
 * The constructor builds a BillingClient with itself as purchases listener and starts the
 * connection at once, so its set-up result arrives asynchronously. Set-up and purchase callbacks
 * are fanned out to the registered listeners. queryPurchases feeds the same purchases path, so
 * listeners see a query answer just as they see a new purchase. querySkuDetails fills the SKU
 * cache that launchBillingFlow reads, so a SKU's details must be fetched before its purchase can
 * start. A listener added after set-up has finished is not called back and must read setupResult()
 * instead.
 */
package com.melvatia.billing;

import android.app.Activity;
import android.content.Context;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.melvatia.log.AppLogger;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Keeps one connection to Play Billing for the app: connects on creation, tells its listeners when
 * the connection is set up and whenever purchases change (bought, or read back by queryPurchases),
 * and remembers the product details it has fetched so that a purchase flow can be started by SKU.
 */
public class BillingClientWrapper implements PurchasesUpdatedListener {
    private static final String TAG = BillingClientWrapper.class.getSimpleName();

    public interface BillingListener {
        void onBillingSetupFinished();

        void onPurchasesUpdated(BillingResult result, List<Purchase> purchases);
    }

    private final BillingClient billingClient;
    /**
     * Copy-on-write, so adding or removing a listener while a callback loop runs neither throws
     * nor changes that loop.
     */
    private final List<BillingListener> listeners = new CopyOnWriteArrayList<>();
    /**
     * Filled only by querySkuDetails and never cleared; a later fetch of the same SKU replaces the
     * earlier details.
     */
    private final Map<String, SkuDetails> skuDetails = new ConcurrentHashMap<>();
    /**
     * -1 before the first set-up and after a disconnect; volatile so a read from any thread sees
     * the value the latest callback wrote.
     */
    private volatile int setupResult = -1;

    public BillingClientWrapper(Context context) {
        billingClient = BillingClient.newBuilder(context)
                .setListener(this)
                .enablePendingPurchases()
                .build();
        // Runs during construction, so no listener can yet be registered when the connection
        // request goes out.
        connect();
    }

    private void connect() {
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                // Stored before listeners are told, so a listener can read setupResult() from
                // inside its callback.
                setupResult = billingResult.getResponseCode();
                AppLogger.INSTANCE.debug(TAG, "Billing setup finished: " + billingResult);
                for (BillingListener listener : listeners) {
                    listener.onBillingSetupFinished();
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                AppLogger.INSTANCE.debug(TAG, "Billing service disconnected");
                // Only the constructor calls connect(), so after a disconnect this stays -1.
                setupResult = -1;
            }
        });
    }

    public void addListener(BillingListener listener) {
        listeners.add(listener);
    }

    public void removeListener(BillingListener listener) {
        listeners.remove(listener);
    }

    /**
     * Response code of the last connection set-up, -1 while not connected.
     */
    public int setupResult() {
        return setupResult;
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        for (BillingListener listener : listeners) {
            listener.onPurchasesUpdated(billingResult, purchases);
        }
    }

    /**
     * Reads the purchases the store holds (in-app and subscriptions) and hands them on as a
     * purchases update.
     */
    public void queryPurchases() {
        Purchase.PurchasesResult inApp = billingClient.queryPurchases(BillingClient.SkuType.INAPP);
        Purchase.PurchasesResult subs = billingClient.queryPurchases(BillingClient.SkuType.SUBS);
        List<Purchase> purchases = new ArrayList<>();
        BillingResult result = inApp.getBillingResult();
        // The in-app result is reported unless the subscription query failed. For example, with
        // in-app OK and subscriptions failing, the subscription failure is reported, yet the
        // in-app purchases are still passed on.
        if (subs.getResponseCode() != BillingClient.BillingResponseCode.OK) {
            result = subs.getBillingResult();
        }
        // A null list is treated as empty, so listeners always get a non-null list from this path.
        if (inApp.getPurchasesList() != null) {
            purchases.addAll(inApp.getPurchasesList());
        }
        if (subs.getPurchasesList() != null) {
            purchases.addAll(subs.getPurchasesList());
        }
        onPurchasesUpdated(result, purchases);
    }

    public void queryPurchaseHistory(String skuType, PurchaseHistoryResponseListener listener) {
        billingClient.queryPurchaseHistoryAsync(skuType, listener);
    }

    public void querySkuDetails(String skuType, List<String> skus, final SkuDetailsResponseListener listener) {
        SkuDetailsParams params = SkuDetailsParams.newBuilder().setSkusList(skus).setType(skuType).build();
        billingClient.querySkuDetailsAsync(params, new SkuDetailsResponseListener() {
            @Override
            public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> list) {
                // Cached before the caller's listener runs, so that listener can start a purchase
                // flow for these SKUs right away.
                if (list != null) {
                    for (SkuDetails details : list) {
                        skuDetails.put(details.getSku(), details);
                    }
                }
                listener.onSkuDetailsResponse(billingResult, list);
            }
        });
    }

    /**
     * Starts buying sku (its details must have been fetched), replacing the first of oldSkus when
     * given. A sku whose details were never fetched is not offered, so nothing starts.
     */
    public void launchBillingFlow(Activity activity, String sku, List<String> oldSkus, String skuType) {
        // skuType only appears in the log; the lookup is by SKU alone.
        SkuDetails details = skuDetails.get(sku);
        if (details == null) {
            AppLogger.INSTANCE.debug(TAG, "No details of " + skuType + " " + sku + " to buy it");
            return;
        }
        BillingFlowParams.Builder params = BillingFlowParams.newBuilder().setSkuDetails(details);
        // Only the first old SKU is used; any others are ignored.
        if (oldSkus != null && !oldSkus.isEmpty()) {
            params.setOldSku(oldSkus.get(0));
        }
        billingClient.launchBillingFlow(activity, params.build());
    }

    public void acknowledgePurchase(Purchase purchase) {
        AcknowledgePurchaseParams params = AcknowledgePurchaseParams.newBuilder()
                .setPurchaseToken(purchase.getPurchaseToken())
                .build();
        // The outcome is only logged; listeners are not told whether the acknowledgement
        // succeeded.
        billingClient.acknowledgePurchase(params, billingResult ->
                AppLogger.INSTANCE.debug(TAG, "Purchase " + purchase.getOrderId() + " acknowledged: " + billingResult));
    }
}
