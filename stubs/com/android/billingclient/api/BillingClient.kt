// Stand-in for Google Play Billing's BillingClient, which no registry here serves. No store stands
// behind it: every query answers OK with no purchases, so the app always sees itself unpaid. Only a
// test's own call (TestStore.givePurchase, which the app never calls) may add a purchase.
package com.android.billingclient.api

import android.app.Activity
import android.content.Context
import org.json.JSONObject

class BillingClient private constructor(context: Context, private val listener: PurchasesUpdatedListener?) {

    class PurchasesResult(private val billingResult: BillingResult, private val purchases: List<Purchase>) {
        fun getResponseCode(): Int = billingResult.getResponseCode()
        fun getPurchasesList(): List<Purchase> = purchases
    }

    /**
     * This answers OK without a connection; Play Billing needs startConnection first.
     */
    fun queryPurchases(skuType: String): PurchasesResult =
        PurchasesResult(BillingResult(BillingResponseCode.OK), synchronized(TestStore) { TestStore.owned.toList() })

    /** No store stands behind this stand-in: the purchase flow is unavailable and buys nothing. */
    fun launchBillingFlow(activity: Activity, params: BillingFlowParams): BillingResult =
        BillingResult(BillingResponseCode.BILLING_UNAVAILABLE)

    /** Acknowledges an owned purchase; a token nobody owns answers ITEM_NOT_OWNED. */
    fun acknowledgePurchase(params: AcknowledgePurchaseParams, listener: AcknowledgePurchaseResponseListener) {
        val code = synchronized(TestStore) {
            val index = TestStore.owned.indexOfFirst { it.getPurchaseToken() == params.purchaseToken }
            if (index < 0) BillingResponseCode.ITEM_NOT_OWNED else {
                val purchase = TestStore.owned[index]
                val json = JSONObject(purchase.getOriginalJson()).put("acknowledged", true)
                TestStore.owned[index] = Purchase(json.toString(), purchase.getSignature())
                BillingResponseCode.OK
            }
        }
        // The callback runs at once on the calling thread; Play Billing answers asynchronously on
        // the main thread.
        listener.onAcknowledgePurchaseResponse(BillingResult(code))
    }

    /**
     * Test-only: what the store stand-in owns. Nothing in the app calls these; a test gives a
     * purchase here to see it reach the app, and clears it after.
     */
    object TestStore {
        internal val owned = mutableListOf<Purchase>()

        @JvmStatic
        fun givePurchase(purchase: Purchase) = synchronized(this) { owned.add(purchase) }

        @JvmStatic
        fun clear() = synchronized(this) { owned.clear() }
    }

    object SkuType {
        const val INAPP = "inapp"
    }

    object BillingResponseCode {
        const val OK = 0
        const val USER_CANCELED = 1
        const val BILLING_UNAVAILABLE = 3
        const val ITEM_NOT_OWNED = 8
    }

    companion object {
        @JvmStatic
        fun newBuilder(context: Context): Builder = Builder(context)
    }

    class Builder(private val context: Context) {
        private var listener: PurchasesUpdatedListener? = null

        fun setListener(listener: PurchasesUpdatedListener): Builder = apply { this.listener = listener }

        fun build(): BillingClient = BillingClient(context, listener)
    }
}
