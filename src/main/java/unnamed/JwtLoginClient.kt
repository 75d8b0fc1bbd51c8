/*
 * Exchanges a purchase for a signed JWT from a licence server. The purchase token, SKU, key value
 * and extra string are serialized into a JSON login request and posted synchronously to a URL read
 * from Firebase Remote Config. The reply is then decoded and its token validated. Every failure
 * ends as a PVException carrying a numeric code and the purchase: 0 for transport errors, 1 for
 * 404, 3 for unusable replies, 4 for failed token checks and 2 for an expired token.
 */
package unnamed

import dralalio.launcher.backend.model.common.LoginRequest
import dralalio.launcher.backend.model.common.LoginResponse
import dralalio.launcher.util.PVException
import dralalio.launcher.util.checkJwt
import dralalio.launcher.util.describe
import com.android.billingclient.api.Purchase
import com.auth0.android.jwt.JWT
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import kotlinx.serialization.json.Json
import kotlinx.serialization.SerializationException
import java.io.IOException

object JwtLoginClient {

    @Throws(PVException::class)
    fun requestValidJwt(
        json: Json,
        client: HttpClient,
        purchase: Purchase,
        string: String,
        key: PurchaseKeys.Key
    ): String {
        val logMessage = "requestValidJwt for purchase: ${purchase.describe()}"

        val jsonString = json.encodeToString(
            LoginRequest.serializer(),
            LoginRequest(
                purchase.getPurchaseToken(),
                purchase.getSku(),
                key.value(),
                string
            )
        )
        val requestBuilder = HttpRequest.Builder()
        requestBuilder.url(FirebaseRemoteConfig.getInstance().getString(KEY_LOGIN_URL))
        requestBuilder.post(HttpRequestBody.create(jsonString, HttpMediaType.get("application/json; charset=utf-8")))
        val request = requestBuilder.build()

        val response = try {
            client.newCall(request).execute()
        } catch (e: IOException) {
            throw PVException(0, purchase, e)
        } catch (e: IllegalStateException) {
            throw PVException(0, purchase, e)
        }

        // use closes the response on every path, including when a branch throws.
        val responseBody = response.use { response ->
            when (response.code()) {
                200 -> {
                    val body = response.body()
                        ?: throw PVException(3, purchase, RuntimeException("Empty response body"))
                    try {
                        // A SerializationException means the body is not a valid LoginResponse
                        // (code 3), while an IOException while reading the body counts as a
                        // transport failure (code 0).
                        json.decodeFromString(LoginResponse.serializer(), body.string())
                    } catch (e: SerializationException) {
                        throw PVException(3, purchase, e)
                    } catch (e: IOException) {
                        throw PVException(0, purchase, e)
                    }
                }
                404 -> throw PVException(1, purchase, RuntimeException("404 - Not found"))
                else -> throw PVException(3, purchase, RuntimeException("Unhandled HTTP response code: ${response.code()}"))
            }
        }

        // A non-null error field rejects the reply even when the status is 200 and a token is
        // present.
        if (responseBody.error != null) {
            throw PVException(3, purchase, RuntimeException("Server error: ${responseBody.error}"))
        }

        val jwtString = responseBody.token
            ?: throw PVException(3, purchase, RuntimeException("Token is null"))

        // Parsing, checkJwt and the expiry check share one catch, so any exception from them
        // becomes code 4.
        val isTokenExpired = try {
            val jwt = JWT(jwtString)
            checkJwt(jwt, key)
            // The leeway is 3600 seconds, so a token whose expiry passed less than an hour ago
            // still counts as valid.
            jwt.isExpired(3600)
        } catch (e: Exception) {
            throw PVException(4, purchase, e)
        }
        if (isTokenExpired) {
            // An expired token is reported with code 2 and no cause.
            throw PVException(2, purchase, null)
        }
        return jwtString
    }

    /** The remote-config setting that holds the licence server's login URL. */
    private const val KEY_LOGIN_URL = "login_url"
}
