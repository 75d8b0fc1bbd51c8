// Stand-in for Google Play Billing's Purchase, which no registry here serves: a purchase as the
// store reports it, read from its JSON. Nothing here grants a purchase; see BillingResult.kt.
package com.android.billingclient.api

import org.json.JSONObject

class Purchase(private val originalJson: String, private val signature: String) {

    private val json = JSONObject(originalJson)

    fun getPurchaseToken(): String = json.optString("purchaseToken", json.optString("token"))

    fun getSku(): String = json.optString("productId")

    fun getOrderId(): String = json.optString("orderId")

    fun getPurchaseTime(): Long = json.optLong("purchaseTime")

    /**
     * A missing field reads false here; Play Billing reads true.
     */
    fun isAcknowledged(): Boolean = json.optBoolean("acknowledged")

    fun getOriginalJson(): String = originalJson

    fun getSignature(): String = signature

    override fun equals(other: Any?): Boolean =
        other is Purchase && originalJson == other.originalJson && signature == other.signature

    override fun hashCode(): Int = originalJson.hashCode()
}
