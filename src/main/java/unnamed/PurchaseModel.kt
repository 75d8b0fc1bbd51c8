package unnamed

import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.Purchase
import dralalio.launcher.core.LauncherAppComponent
import dralalio.launcher.util.PVException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

/**
 * The Pro entitlements: follows the store's purchases, acknowledges them, stores them and tells its
 * listeners when they change. Pro is granted only by a stored purchase of a Pro product that the
 * store reports and the licence server has given a valid token for.
 */
class PurchaseModel(private val component: LauncherAppComponent) {

    /** [error]: the last failure of a purchase's acknowledgement or server check, null when none. */
    class State(val isPro: Boolean, val error: PVException? = null)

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
        // notifyNow hands over the current state, so a new listener need not wait for a change.
        if (notifyNow) listener.onEntitlementsChanged(state)
    }

    fun removeListener(listener: EntitlementsListener) {
        listeners.remove(listener)
    }

    fun queryPurchasesAsync() {
        component.launch {
            // queryPurchases blocks, so it runs on the IO dispatcher.
            val result = withContext(Dispatchers.IO) { billingClient.queryPurchases(BillingClient.SkuType.INAPP) }
            // On failure the state is kept and listeners are not told; isCacheStale reports it.
            lastQueryFailed = result.getResponseCode() != BillingClient.BillingResponseCode.OK
            if (lastQueryFailed) return@launch
            // Only Pro products count; stored rows of any other purchase are deleted by follow.
            val purchases = result.getPurchasesList().filter { it.getSku() in PRO_SKUS }
            var error: PVException? = null
            val isPro = withContext(Dispatchers.IO) {
                follow(purchases) { error = it }
                // Pro rests on the tokens stored after follow, not on the store's list alone.
                component.database.purchaseDao().getActiveJwts().isNotEmpty()
            }
            // True only on a change from not Pro to Pro; the next query without that change clears
            // it.
            verifiedUnseen = isPro && !state.isPro
            // An error is reported even when the Pro state stays the same.
            if (isPro != state.isPro || error != null) {
                state = State(isPro, error)
                // A copy is iterated, so a listener may remove itself, as PurchaseListener does.
                listeners.toList().forEach { it.onEntitlementsChanged(state) }
            }
        }
    }

    /**
     * Stores the store's [purchases] (dropping rows it no longer reports), acknowledges each one not
     * yet acknowledged (the acknowledgement queries again), and asks the licence server for the
     * token of each acknowledged one that has none. Failures go to [onError].
     */
    private suspend fun follow(purchases: List<Purchase>, onError: (PVException) -> Unit) {
        val dao = component.database.purchaseDao()
        val tokens = purchases.map { it.getPurchaseToken() }
        // Rows whose token the store no longer reports are deleted before the others are written.
        dao.deleteAll(dao.getAll().filter { it.name !in tokens })
        for (purchase in purchases) {
            val token = purchase.getPurchaseToken()
            // A token already stored is carried over into the re-inserted row.
            val jwt = dao.getJwt(token)
            dao.insertAll(listOf(AppEntry(token, purchase.getSku(), purchase.getPurchaseTime(),
                purchase.getOrderId(), jwt, flags(purchase.isAcknowledged(), jwt != null))))
            try {
                // An unacknowledged purchase gets no token in this pass; the query that follows
                // the acknowledgement asks for it.
                if (!purchase.isAcknowledged()) {
                    acknowledge(purchase)
                } else if (jwt == null) {
                    val deviceId = SignatureVerifier.getOrCreateDeviceId(component.appContext, component.preferences)
                    val valid = JwtLoginClient.requestValidJwt(component.json, HttpClient(), purchase,
                        deviceId, PurchaseKeys.Key(purchase.getSku()))
                    // A failed request throws before these updates, so the row stays without a
                    // token for the next query.
                    dao.updateJwt(token, valid)
                    dao.updateFlags(token, flags(true, true))
                }
            } catch (e: PVException) {
                ErrorLogger.log(e, "Purchase not verified")
                onError(e)
            }
        }
    }

    private suspend fun acknowledge(purchase: Purchase) = suspendCancellableCoroutine<Unit> {
        val params = AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build()
        billingClient.acknowledgePurchase(params, AcknowledgeCallback(it, this, purchase))
    }

    companion object {
        private val PRO_SKUS = setOf("pro")

        /** Row flags: bit 1 the store has the purchase acknowledged, bit 2 the server gave a token. */
        private fun flags(acknowledged: Boolean, verified: Boolean) =
            (if (acknowledged) 1 else 0) or (if (verified) 2 else 0)
    }
}
