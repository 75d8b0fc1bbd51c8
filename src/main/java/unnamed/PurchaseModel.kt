package unnamed

import com.android.billingclient.api.BillingClient
import dralalio.launcher.core.LauncherAppComponent
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The Pro entitlements: follows the store's purchases and tells its listeners when they change.
 * Pro is granted only by a purchase of a Pro product that the store reports.
 */
class PurchaseModel(private val component: LauncherAppComponent) {

    class State(val isPro: Boolean)

    interface EntitlementsListener {
        fun onEntitlementsChanged(state: State)
    }

    private val billingClient = BillingClient.newBuilder(component.appContext).build()
    private val listeners = mutableListOf<EntitlementsListener>()

    var state = State(false)
        private set

    /** The store connection; reconnecting queries the purchases again. */
    inner class Connection {
        fun reconnect() = queryPurchasesAsync()
    }

    val connection = Connection()

    private var lastQueryFailed = false
    private var verifiedUnseen = false

    /** The last purchase query failed, so the Pro state may be out of date. */
    fun isCacheStale(): Boolean = lastQueryFailed

    /** A Pro purchase was verified since the last query that found none. */
    fun isCacheEmpty(): Boolean = verifiedUnseen

    fun addListener(listener: EntitlementsListener, notifyNow: Boolean) {
        listeners.add(listener)
        if (notifyNow) listener.onEntitlementsChanged(state)
    }

    fun removeListener(listener: EntitlementsListener) {
        listeners.remove(listener)
    }

    fun queryPurchasesAsync() {
        component.launch {
            val result = withContext(Dispatchers.IO) { billingClient.queryPurchases(BillingClient.SkuType.INAPP) }
            lastQueryFailed = result.getResponseCode() != BillingClient.BillingResponseCode.OK
            if (lastQueryFailed) return@launch
            val isPro = result.getPurchasesList().any { it.getSku() in PRO_SKUS }
            verifiedUnseen = isPro && !state.isPro
            if (isPro != state.isPro) {
                state = State(isPro)
                listeners.toList().forEach { it.onEntitlementsChanged(state) }
            }
        }
    }

    companion object {
        private val PRO_SKUS = setOf("pro")
    }
}
