// Stand-in for Google Play Billing's PurchasesUpdatedListener, which no registry here serves: hears
// the result of a purchase flow. The BillingClient stand-in never starts a flow, so never calls it.
package com.android.billingclient.api

interface PurchasesUpdatedListener {
    fun onPurchasesUpdated(billingResult: BillingResult, purchases: List<Purchase>?)
}
