/*
 * Runs a store purchase through the home screen's purchase model against a local HTTP server,
 * which is reached through the login_url remote config value. The test reads the receipt dialog
 * before and after the purchase and collects entitlement states from a listener. It opens settings
 * so purchases are read again, then checks the state, the stored row and the receipt. Finally it
 * clears the store and waits for the stored rows. tearDown undoes the store purchases, the remote
 * config default and the server.
 */
package unnamed

import android.widget.TextView
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.Purchase
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.sun.net.httpserver.HttpServer
import dralalio.launcher.R
import dralalio.launcher.settings.SettingsActivity
import dralalio.launcher.ui.HomeActivity
import dralalio.launcher.util.CustomSearchView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import unnamed.HomeTestSupport.await
import unnamed.HomeTestSupport.startHome
import java.net.InetSocketAddress
import kotlin.concurrent.thread

@RunWith(RobolectricTestRunner::class)
class PurchaseModelTest {

    /**
     * Set only by the test that starts a server; tearDown stops it when present.
     */
    private var server: HttpServer? = null

    @After
    fun tearDown() {
        BillingClient.TestStore.clear()
        FirebaseRemoteConfig.getInstance().setDefaultsAsync(mapOf("login_url" to ""))
        server?.stop(0)
        HomeTestSupport.reset()
    }

    /** Types [command] into the home screen's search and submits it. */
    private fun type(activity: HomeActivity, component: dralalio.launcher.core.LauncherComponent, command: String) {
        component.screenStack.openSearch()
        ShadowLooper.idleMainLooper()
        activity.findViewById<CustomSearchView>(R.id.toolbar_search_view)!!.setQuery(command, true)
        ShadowLooper.idleMainLooper()
    }

    private fun receipt(activity: HomeActivity, component: dralalio.launcher.core.LauncherComponent): List<String> {
        // Resetting ShadowDialog first makes getLatestDialog return only a dialog opened by this
        // "/receipt" command.
        ShadowDialog.reset()
        type(activity, component, "/receipt")
        await { ShadowDialog.getLatestDialog() != null }
        return HomeTestSupport.texts(ShadowDialog.getLatestDialog().window!!.decorView)
    }

    @Test
    fun aStorePurchaseIsAcknowledgedStoredAndRefusedByTheLicenceServerAndReceiptShowsItsOrder() {
        // The licence server's stand-in, reached through the login URL setting: it refuses.
        server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            // Every request to /login gets status 200 with an error body, so the refusal comes
            // from the body and not from the HTTP status.
            createContext("/login") { exchange ->
                val body = """{"error":"refused"}""".toByteArray()
                exchange.sendResponseHeaders(200, body.size.toLong())
                exchange.responseBody.use { it.write(body) }
            }
            start()
        }
        // The server was bound to port 0, so the system chose a free port; the URL is built from
        // the port actually bound.
        FirebaseRemoteConfig.getInstance()
            .setDefaultsAsync(mapOf("login_url" to "http://127.0.0.1:${server!!.address.port}/login"))
        val (activity, component) = startHome(0)
        assertTrue(activity.getString(R.string.homeact_order_number_none) in receipt(activity, component))

        val states = mutableListOf<PurchaseModel.State>()
        component.entitlements.addListener(object : PurchaseModel.EntitlementsListener {
            override fun onEntitlementsChanged(state: PurchaseModel.State) {
                states.add(state)
            }
        }, false)
        BillingClient.TestStore.givePurchase(Purchase(
            """{"purchaseToken":"tok","productId":"pro","orderId":"GPA.1234-5678","purchaseTime":1600000000000}""", "sig"))
        // Settings read the purchases again when they open.
        Robolectric.buildActivity(SettingsActivity::class.java).setup()
        // Waits until some state that carries an error reaches the listener; the checks below use
        // the last state received.
        await { states.any { it.error != null } }

        val state = states.last()
        assertFalse(state.isPro)
        assertEquals(3, state.error!!.code)
        assertFalse(component.entitlements.state.isPro)
        var rows = emptyArray<AppEntry>()
        // Room refuses queries on the main thread, so each DAO read runs on a new thread that is
        // joined before its value is used.
        thread { rows = component.database.purchaseDao().getAll() }.join()
        assertEquals(1, rows.size)
        assertEquals("GPA.1234-5678", rows[0].path)
        assertEquals(1600000000000L, rows[0].timestamp)
        assertNull(rows[0].label)
        // Acknowledged, but no token from the server.
        assertEquals(1, rows[0].count)

        assertTrue("GPA.1234-5678" in receipt(activity, component))

        // A purchase the store no longer reports (refunded) leaves the stored ones.
        BillingClient.TestStore.clear()
        component.entitlements.queryPurchasesAsync()
        // left starts at -1, so the condition fails unless the read finished; the wait ends only
        // when the DAO returns no rows.
        await {
            var left = -1
            thread { left = component.database.purchaseDao().getAll().size }.join()
            left == 0
        }
    }
}
