// Stand-in for Google Play Billing's BillingClient, which no registry here serves. No store stands
// behind it: every query answers OK with no purchases, so the app always sees itself unpaid.
package com.android.billingclient.api

import android.content.Context

class BillingClient private constructor(context: Context) {

    class PurchasesResult(private val billingResult: BillingResult, private val purchases: List<Purchase>) {
        fun getResponseCode(): Int = billingResult.getResponseCode()
        fun getPurchasesList(): List<Purchase> = purchases
    }

    fun queryPurchases(skuType: String): PurchasesResult =
        PurchasesResult(BillingResult(BillingResponseCode.OK), emptyList())

    object SkuType {
        const val INAPP = "inapp"
    }

    object BillingResponseCode {
        const val OK = 0
    }

    companion object {
        @JvmStatic
        fun newBuilder(context: Context): Builder = Builder(context)
    }

    class Builder(private val context: Context) {
        fun build(): BillingClient = BillingClient(context)
    }
}
