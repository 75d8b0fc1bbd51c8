// Stand-in for Google Play Billing's AcknowledgePurchaseResponseListener, which no registry here
// serves: the callback of a purchase acknowledgement, which BillingClient.acknowledgePurchase calls.
package com.android.billingclient.api

interface AcknowledgePurchaseResponseListener {
    fun onAcknowledgePurchaseResponse(billingResult: BillingResult?)
}
