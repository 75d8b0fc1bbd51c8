// Stand-in for Google Play Billing's BillingClient, which no registry here serves. No store stands
// behind it: every query answers OK with no purchases, so the app always sees itself unpaid.
package com.android.billingclient.api

import android.app.Activity
import android.content.Context

class BillingClient private constructor(context: Context, private val listener: PurchasesUpdatedListener?) {

    class PurchasesResult(private val billingResult: BillingResult, private val purchases: List<Purchase>) {
        fun getResponseCode(): Int = billingResult.getResponseCode()
        fun getPurchasesList(): List<Purchase> = purchases
    }

    fun queryPurchases(skuType: String): PurchasesResult =
        PurchasesResult(BillingResult(BillingResponseCode.OK), emptyList())

    /** No store stands behind this stand-in: the purchase flow is unavailable and buys nothing. */
    fun launchBillingFlow(activity: Activity, params: BillingFlowParams): BillingResult =
        BillingResult(BillingResponseCode.BILLING_UNAVAILABLE)

    object SkuType {
        const val INAPP = "inapp"
    }

    object BillingResponseCode {
        const val OK = 0
        const val USER_CANCELED = 1
        const val BILLING_UNAVAILABLE = 3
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
