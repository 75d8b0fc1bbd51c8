package dralalio.launcher.backend.model.common

import kotlinx.serialization.Serializable

/*
 * Asks the licence server for a token: the store purchase (token and product), the purchase key
 * and the device the licence is bound to.
 */
@Serializable
data class LoginRequest(
    val purchaseToken: String,
    val sku: String,
    val key: String,
    val deviceId: String
)
