/*
 * Declares the billing operations the app depends on. The query methods start lookups of purchase
 * history, current purchases and subscription SKU details. The Observable methods deliver those
 * results and state codes, and the remaining methods give synchronous reads of current purchases
 * and start the purchase flow.
 */
package com.belveren.drum.pad.machine.beat.billing2

import android.app.Activity
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.SkuDetails
import io.reactivex.Observable

interface BillingRepository {

    fun queryPurchaseHistory()

    fun queryPurchases()

    fun querySubscriptionSkus()

    fun observePremiumState(): Observable<Int>

    fun observePurchases(): Observable<List<Purchase>>

    fun observeSkuDetails(): Observable<List<SkuDetails>>

    fun observeBillingState(): Observable<Int>

    fun getPurchaseCount(): Int

    fun getCurrentPurchases(): List<Purchase>

    fun launchBillingFlow(activity: Activity, SKU: String, oldSku: ArrayList<String>, type: String)

    companion object
}
