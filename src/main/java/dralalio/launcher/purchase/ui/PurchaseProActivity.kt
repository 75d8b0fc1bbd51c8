/*
 * Shows the Pro upgrade screen and drives a purchase. onCreate wires up the views, the billing
 * client, an entitlements listener and a network callback, then picks a sheet from the current
 * network state. The Pro sheet's buy button launches the billing flow. A successful result only
 * triggers a fresh purchase query, and the entitlements listener then sets lockState, the status
 * text and the sheet's buttons. If the network comes back while the no-network sheet is up, it is
 * swapped for the Pro sheet.
 */
package dralalio.launcher.purchase.ui

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import dralalio.launcher.R
import dralalio.launcher.core.LauncherApplication
import dralalio.launcher.core.LauncherComponent
import dralalio.launcher.ui.CoroutineScopedActivity
import kotlinx.coroutines.launch
import unnamed.NoNetworkErrorView
import unnamed.PurchaseModel
import unnamed.PurchaseSheet

/**
 * The Pro screen: a tilting Pro card, and a sheet that slides up with the purchase button. The
 * button starts the store's purchase flow; Pro itself is granted only by the entitlements, from
 * the purchases the store reports. Without a network the sheet says so and offers a retry.
 */
class PurchaseProActivity : CoroutineScopedActivity(), PurchaseModel.EntitlementsListener,
    PurchasesUpdatedListener {

    /**
     * Stays NONE until the first entitlements callback; ProSheet treats NONE like LOCKED and shows
     * the buy button.
     */
    enum class LockState { NONE, LOCKED, UNLOCKED }

    private lateinit var component: LauncherComponent
    private lateinit var contentContainer: ViewGroup
    private lateinit var stateText: TextView
    private lateinit var tiltEffect: TiltEffect
    private lateinit var billingClient: BillingClient
    /**
     * Null only before the first showSheet; after that it is replaced, never cleared, each time a
     * sheet is chosen.
     */
    private var sheet: PurchaseSheet? = null

    var lockState = LockState.NONE
        private set

    private val networkCallback = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) {
            // onAvailable is called off the main thread, so the swap is posted to the UI thread;
            // it is skipped while the Pro sheet is showing, so repeated network events do not
            // rebuild it.
            runOnUiThread { if (sheet is NoNetworkErrorView) showSheet() }
        }
    }

    fun getContentContainer(): ViewGroup = contentContainer

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        component = LauncherApplication.obtainComponent(this)
        setContentView(R.layout.activity_purchase_pro)
        contentContainer = findViewById(R.id.purchase_container)
        stateText = findViewById(R.id.pro_state_text)
        tiltEffect = TiltEffect(this, findViewById(R.id.pro_card), contentContainer)
        billingClient = BillingClient.newBuilder(this).setListener(this).build()

        component.entitlements.addListener(this, true)
        connectivityManager().registerNetworkCallback(
            NetworkRequest.Builder().addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET).build(),
            networkCallback
        )
        showSheet()
    }

    override fun onResume() {
        super.onResume()
        tiltEffect.start()
    }

    override fun onPause() {
        tiltEffect.stop()
        super.onPause()
    }

    override fun onDestroy() {
        // Undoes both registrations from onCreate; without this the system and the entitlements
        // model would keep calling into a destroyed activity.
        connectivityManager().unregisterNetworkCallback(networkCallback)
        component.entitlements.removeListener(this)
        super.onDestroy()
    }

    override fun onEntitlementsChanged(state: PurchaseModel.State) {
        lockState = if (state.isPro) LockState.UNLOCKED else LockState.LOCKED
        // The purchase_failed text appears only for a non-Pro state with an error, so a Pro state
        // reads as unlocked even with an error set; after the text, only a ProSheet is rebound and
        // the no-network view is left as is.
        stateText.setText(when {
            state.isPro -> R.string.purchase_pro_unlocked
            state.error != null -> R.string.purchase_failed
            else -> R.string.purchase_pro_locked
        })
        (sheet as? ProSheet)?.onBind()
    }

    override fun onPurchasesUpdated(billingResult: BillingResult, purchases: List<Purchase>?) {
        when (billingResult.getResponseCode()) {
            // The store reports the new purchase; the entitlements read it from the store again.
            BillingClient.BillingResponseCode.OK -> component.entitlements.queryPurchasesAsync()
            // A cancel by the user is left silent; every other non-OK code shows the failure
            // toast.
            BillingClient.BillingResponseCode.USER_CANCELED -> Unit
            else -> Toast.makeText(this, R.string.purchase_failed, Toast.LENGTH_SHORT).show()
        }
    }

    /** Starts the store's purchase flow for Pro. */
    private fun startPurchase() {
        val params = BillingFlowParams.newBuilder()
            .setSku(PRO_SKU)
            .setType(BillingClient.SkuType.INAPP)
            .build()
        val result = billingClient.launchBillingFlow(this, params)
        // Only a failure to launch is reported here; the flow's outcome arrives later in
        // onPurchasesUpdated.
        if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
            Toast.makeText(this, R.string.purchase_unavailable, Toast.LENGTH_SHORT).show()
        }
    }

    /** Slides the current sheet out and the one for the network state in. */
    private fun showSheet() {
        // The old sheet's removal runs in a coroutine that is not awaited, so the next sheet is
        // created and bound right away.
        sheet?.let { old -> launch { old.destroyAndWaitForAnimation() } }
        // With no connected network, for example, the retry view is built with the component's
        // retry listener instead of the Pro sheet.
        val next = if (isNetworkAvailable()) ProSheet() else NoNetworkErrorView(this, component.retryListener)
        sheet = next
        next.onBind()
    }

    private fun connectivityManager() =
        getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

    /**
     * True only when an active network exists and reports connected; no active network gives
     * false.
     */
    @Suppress("DEPRECATION")
    private fun isNetworkAvailable(): Boolean = connectivityManager().activeNetworkInfo?.isConnected == true

    /** The purchase sheet: buy Pro, or close the screen. */
    private inner class ProSheet : PurchaseSheet(this@PurchaseProActivity) {
        override fun onBind() {
            // The buy button is hidden once Pro is unlocked, while the close button is shown in
            // every state.
            val isPro = lockState == LockState.UNLOCKED
            titleText.visibility = View.VISIBLE
            titleText.setText(if (isPro) R.string.purchase_pro_unlocked else R.string.purchase_pro_title)
            primaryButton.visibility = if (isPro) View.GONE else View.VISIBLE
            primaryButton.setText(R.string.purchase_pro_buy)
            // setOnClickListener replaces the previous handler, so rebinding after each
            // entitlements change never stacks clicks.
            primaryButton.setOnClickListener { startPurchase() }
            secondaryButton.visibility = View.VISIBLE
            secondaryButton.setText(R.string.purchase_pro_close)
            secondaryButton.setOnClickListener { finish() }
        }
    }

    companion object {
        /**
         * Product id handed to the billing flow as an in-app item.
         */
        private const val PRO_SKU = "pro"

        fun start(component: LauncherComponent, activity: Activity) {
            activity.startActivity(Intent(activity, PurchaseProActivity::class.java))
        }
    }
}
