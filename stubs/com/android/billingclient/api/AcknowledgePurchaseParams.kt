// Stand-in for Google Play Billing's AcknowledgePurchaseParams, which no registry here serves:
// names the purchase (by its token) that an acknowledgement is for.
package com.android.billingclient.api

class AcknowledgePurchaseParams private constructor(val purchaseToken: String?) {

    class Builder {
        private var purchaseToken: String? = null

        /**
         * Without a token Play Billing throws here.
         */
        fun setPurchaseToken(purchaseToken: String): Builder = apply { this.purchaseToken = purchaseToken }

        fun build(): AcknowledgePurchaseParams = AcknowledgePurchaseParams(purchaseToken)
    }

    companion object {
        @JvmStatic
        fun newBuilder(): Builder = Builder()
    }
}
