// Stand-in for Google Play Billing's BillingResult, which no registry here serves: the response
// code of a billing call (0 OK, 2 service unavailable, 6 error, -1 service disconnected).
package com.android.billingclient.api

class BillingResult(private val responseCode: Int) {

    fun getResponseCode(): Int = responseCode
}
