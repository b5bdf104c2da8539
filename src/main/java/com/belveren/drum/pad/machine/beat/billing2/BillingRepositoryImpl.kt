/*
 * Wraps a BillingClientWrapper, registers itself as its listener, and republishes billing results
 * through BehaviorSubjects, so each new subscriber first gets the latest value. When setup reports
 * OK it queries INAPP and SUBS history, current purchases and SUBS SKU details. Purchase results
 * delivered to onPurchasesUpdated are acknowledged if needed, replace the current purchase list
 * and set a premium state of 0, 1 or 2, which is also saved to SessionSettings. The INAPP history
 * size held in billingState decides whether an empty purchase result means 0 or 2.
 */
package com.belveren.drum.pad.machine.beat.billing2

import android.app.Activity
import android.content.Context
import com.melvatia.billing.BillingClientWrapper
import com.melvatia.billing.BillingClientWrapper.BillingListener
import com.melvatia.log.AppLogger.debug
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchaseHistoryRecord
import com.android.billingclient.api.PurchaseHistoryResponseListener
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsResponseListener
import com.belveren.drum.pad.machine.beat.DrumPadMachineApplication
import com.belveren.drum.pad.machine.beat.billing.SkuCatalog
import com.belveren.drum.pad.machine.beat.session.SessionSettings
import com.belveren.drum.pad.machine.beat.utils.analytics.AnalyticsTracker
import io.reactivex.Observable
import io.reactivex.subjects.BehaviorSubject
import java.util.Collections
import java.util.concurrent.CopyOnWriteArrayList
import javax.inject.Inject

class BillingRepositoryImpl @Inject
internal constructor(private val mContext: Context, private val mSettings: SessionSettings) :
    BillingListener, BillingRepository {
    // Carries raw BillingResponseCode values from setup, INAPP history and SKU detail responses,
    // not the billingState field.
    private val billingStateSubject: BehaviorSubject<Int> = BehaviorSubject.create()
    private val skuDetailsSubject: BehaviorSubject<List<SkuDetails>> = BehaviorSubject.create()
    private val purchasesSubject: BehaviorSubject<List<Purchase>> = BehaviorSubject.create()
    // Seeded with 0 in init; afterwards setPremiumState pushes a value only when the state
    // actually changes.
    private val premiumStateSubject: BehaviorSubject<Int> = BehaviorSubject.create()
    // CopyOnWriteArrayList lets readers of getCurrentPurchases iterate while onPurchasesUpdated
    // clears and refills the list.
    private val currentPurchases: MutableList<Purchase> = CopyOnWriteArrayList()

    // 0 = inactive, 1 = premium active, 2 = billing unavailable or only history without current purchases
    private var premiumState = 0
    // Size of the INAPP purchase history; -1 until the history has been received
    private var billingState = -1
    private val billingClient = BillingClientWrapper(mContext)
    // Remembered by launchBillingFlow so that a failed purchase result can be tagged as trial or
    // year in analytics.
    private var currentSku: String? = null


    // Registering as listener routes setup and purchase callbacks here; the first emission gives
    // observers an initial premium state of 0 before any billing answer arrives.
    init {
        billingClient.addListener(this)
        debug(TAG, "SubscriptionManager was initialized")
        premiumStateSubject.onNext(premiumState)
    }

    // Sends two independent asynchronous requests whose callbacks may return in any order. Only
    // the INAPP callback emits its response code. An INAPP OK result with 3 records sets
    // billingState to 3, so a later empty purchase result maps to premium state 2 rather than 0.
    override fun queryPurchaseHistory() {
        debug(TAG, "History purchases for INAPP items requested")
        billingClient.queryPurchaseHistory(BillingClient.SkuType.INAPP, object : PurchaseHistoryResponseListener {
            override fun onPurchaseHistoryResponse(result: BillingResult, list: List<PurchaseHistoryRecord>?) {
                switchBillingState(result.responseCode)
                if (result.responseCode == BillingClient.BillingResponseCode.OK && list != null) {
                    debug(TAG, String.format("History purchases received: %s items", list.size))
                    billingState = list.size
                } else {
                    billingState = 0
                    debug(TAG, "History purchases received: 0 items")
                }
            }
        })
        billingClient.queryPurchaseHistory(BillingClient.SkuType.SUBS, object : PurchaseHistoryResponseListener {
            override fun onPurchaseHistoryResponse(responseCode: BillingResult, list: List<PurchaseHistoryRecord>?) {
                if (responseCode.responseCode == BillingClient.BillingResponseCode.OK && list != null) {
                    debug(TAG, "History subs received: " + list.size + " items")
                    // On success the SUBS history records are only logged; they do not affect
                    // billingState or any subject.
                    for (purchase in list)
                        debug(TAG, "History subs: $purchase")
                } else {
                    billingState = 0
                    debug(TAG, "History subs received: 0 items")
                }
            }
        })
    }

    override fun queryPurchases() {
        debug(TAG, "Purchases requested")
        billingClient.queryPurchases()
    }

    override fun querySubscriptionSkus() {
        debug(TAG, "SkuInfo for SUBS items requested")
        // The SKU IDs to look up come from SkuCatalog for the SUBS type.
        val skus = SkuCatalog.getInstance().getSkus(BillingClient.SkuType.SUBS)
        billingClient.querySkuDetails(BillingClient.SkuType.SUBS, skus, object : SkuDetailsResponseListener {
            override fun onSkuDetailsResponse(result: BillingResult, list: List<SkuDetails>?) {
                // The response code is emitted even when the list is non-null, so error codes
                // still reach observeBillingState.
                switchBillingState(result.responseCode)
                // A null list leaves skuDetailsSubject untouched, so subscribers keep the last
                // details they received.
                if (list != null) {
                    debug(TAG, "SkuInfo for SUBS items received: " + list.size + " items")
                    skuDetailsSubject.onNext(list)
                } else {
                    debug(TAG, "SkuInfo for SUBS items received: 0 items")
                }
            }
        })
    }

    override fun observePremiumState(): Observable<Int> {
        return premiumStateSubject
    }

    override fun observePurchases(): Observable<List<Purchase>> {
        return purchasesSubject
    }

    override fun observeSkuDetails(): Observable<List<SkuDetails>> {
        return skuDetailsSubject
    }

    override fun observeBillingState(): Observable<Int> {
        return billingStateSubject
    }

    override fun getPurchaseCount(): Int {
        return currentPurchases.size
    }

    // Returns a read-only view of the live list, so later changes made in onPurchasesUpdated show
    // through it.
    override fun getCurrentPurchases(): List<Purchase> {
        return Collections.unmodifiableList(currentPurchases)
    }

    override fun launchBillingFlow(activity: Activity, SKU: String, oldSku: ArrayList<String>, type: String) {
        currentSku = SKU
        billingClient.launchBillingFlow(activity, SKU, oldSku, type)
    }

    // The code is emitted for every outcome. OK starts the history, purchase and SKU queries.
    // BILLING_UNAVAILABLE or FEATURE_NOT_SUPPORTED sets premium state 2. Any other code leaves the
    // premium state unchanged.
    override fun onBillingSetupFinished() {
        switchBillingState(billingClient.setupResult())
        when (billingClient.setupResult()) {
            BillingClient.BillingResponseCode.OK -> {
                queryPurchaseHistory()
                queryPurchases()
                querySubscriptionSkus()
            }
            BillingClient.BillingResponseCode.BILLING_UNAVAILABLE, BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED -> setPremiumState(
                2
            )
            else -> {
            }
        }
    }

    // Only PURCHASED entries are kept, so pending ones never count as premium. Acknowledgement is
    // requested for unacknowledged entries whatever the response code. On OK the current list is
    // replaced: an empty result gives state 0 while history is still unknown (billingState -1) or
    // 2 otherwise, and does not emit to purchasesSubject.
    override fun onPurchasesUpdated(result: BillingResult, list: List<Purchase>?) {
        debug(TAG, String.format("Purchases updated. Purchase result: %s", result.responseCode))
        val unHandledPurchases = ArrayList<Purchase>()
        if (list != null) {
            unHandledPurchases.addAll(list.filter { it.purchaseState == Purchase.PurchaseState.PURCHASED })
        }
        unHandledPurchases.filter { !it.isAcknowledged }
            .forEach { billingClient.acknowledgePurchase(it) }
        if (result.responseCode == BillingClient.BillingResponseCode.OK) {
            currentPurchases.clear()
            if (unHandledPurchases.isEmpty()) {
                debug(TAG, "Purchases count=0")
                setPremiumState(if (billingState < 0) 0 else 2)
            } else {
                debug(TAG, String.format("Purchases count=%s", unHandledPurchases.size))
                // Any purchased item counts as premium; each one is logged to analytics and the
                // whole list is emitted.
                setPremiumState(1)
                currentPurchases.addAll(unHandledPurchases)
                for (purchase in currentPurchases) {
                    AnalyticsTracker.logPurchase(purchase)
                    debug(TAG, String.format("Purchase info: %s", purchase.toString()))
                }
                purchasesSubject.onNext(unHandledPurchases)
            }
        } else {
            // Handle all other response codes.

            val params = HashMap<String, String>()
            val response = "" + result.toString()
            params["response"] = response

            val placement =
                DrumPadMachineApplication.getInstance().settings.getPlacement(BillingClient.SkuType.SUBS)
            params["placement"] = placement ?: ""
            // Two literal SKU IDs count as trial; any other value of currentSku, including null,
            // is reported as year.
            params["sub_type"] =
                if (currentSku == "com.belveren.drum.pad.machine.beat.1week.7dt.1" || currentSku == "com.belveren.drum.pad.machine.beat.1week.7dt.2") "trial" else "year"
            AnalyticsTracker.trackEvent("sub_result", params)

            // Keep the state of the purchases received before, if there are any
            if (currentPurchases.isEmpty()) {
                setPremiumState(if (billingState < 0) 0 else 2)
            }
        }
    }

    private fun switchBillingState(state: Int) {
        debug(TAG, "Billing service switch to state $state")
        billingStateSubject.onNext(state)
    }

    private fun setPremiumState(state: Int) {
        // The settings flag is written on every call, but the subject emits only on change, so two
        // calls with state 2 emit once.
        mSettings.setPremium(state == 1)
        if (premiumState != state) {
            premiumState = state
            debug(TAG, "PremiumState switched to $premiumState")
            premiumStateSubject.onNext(premiumState)
        }
    }

    companion object {
        private val TAG = BillingRepositoryImpl::class.java.simpleName
    }
}
