/*
 * Checks that requestValidJwt fails with a PVException and reads the code and details it carries.
 * With no login URL it fails with code 0 and the purchase as details. With a local HttpServer that
 * answers with a token, it fails with code 4. The URL is set through FirebaseRemoteConfig defaults
 * and set back to empty afterwards.
 */
package unnamed

import android.app.Application
import com.android.billingclient.api.Purchase
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.sun.net.httpserver.HttpServer
import dralalio.launcher.util.PVException
import kotlinx.serialization.json.Json
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.net.InetSocketAddress

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class JwtLoginClientTest {

    private val purchase = Purchase("""{"purchaseToken":"token-1","productId":"pro"}""", "signature")

    /**
     * Returns the exception requestValidJwt throws; if the call returns instead, a token passed
     * and the test fails.
     */
    private fun login(): PVException = try {
        JwtLoginClient.requestValidJwt(Json, HttpClient(), purchase, "device", PurchaseKeys.Key("key"))
        throw AssertionError("a token was accepted")
    } catch (e: PVException) {
        e
    }

    @Test
    fun loginFailsWithoutAServerAndRefusesTheServersToken() {
        // No login URL is set: the server cannot be reached.
        val unreachable = login()
        assertEquals(0, unreachable.code)
        // The failure carries the same Purchase instance as its details.
        assertSame(purchase, unreachable.details)

        // A server that answers with a token: the token cannot be verified, so it is refused.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/api/login") { exchange ->
            val body = """{"token":"eyJhbGciOiJub25lIn0.eyJleHAiOjQxMDI0NDQ4MDB9.c2ln","error":null}""".toByteArray()
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        server.start()
        try {
            FirebaseRemoteConfig.getInstance()
                .setDefaultsAsync(mapOf("login_url" to "http://127.0.0.1:${server.address.port}/api/login"))
            assertEquals(4, login().code)
        } finally {
            // This runs even when the assert fails, so later tests see an empty URL and no server.
            FirebaseRemoteConfig.getInstance().setDefaultsAsync(mapOf("login_url" to ""))
            server.stop(0)
        }
    }
}
