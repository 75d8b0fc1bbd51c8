package dralalio.launcher.util

import com.android.billingclient.api.Purchase
import com.auth0.android.jwt.JWT
import unnamed.PurchaseKeys

/**
 * Stand-in for the licence server's token check: the key that signs the server's tokens is not
 * part of these sources, so no token can be verified and every token is refused.
 */
fun checkJwt(jwt: JWT, key: PurchaseKeys.Key) {
    // Every call throws, so a caller only gets past this point by catching SecurityException.
    throw SecurityException("Licence token for key ${key.value()} cannot be verified")
}

/** A short description of a purchase for the logs: its product and token. */
fun Purchase.describe(): String = "Purchase(sku=${getSku()}, token=${getPurchaseToken()})"
