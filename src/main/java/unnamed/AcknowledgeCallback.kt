/*
 * Turns a Play Billing acknowledge callback into a result for a suspended coroutine. On response
 * code 0 it refreshes purchases through the model and resumes normally. Every other result, null
 * included, resumes the continuation with a PVException that carries the purchase.
 */
package unnamed

import dralalio.launcher.util.BRException
import dralalio.launcher.util.PVException
import dralalio.launcher.util.reportError
import com.android.billingclient.api.AcknowledgePurchaseResponseListener
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import kotlinx.coroutines.CancellableContinuation
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

internal class AcknowledgeCallback(
    private val continuation: CancellableContinuation<Unit>,
    private val model: PurchaseModel,
    private val purchase: Purchase
) : AcknowledgePurchaseResponseListener {

    override fun onAcknowledgePurchaseResponse(v: BillingResult?) {
        val code = v?.getResponseCode()
        when (code) {
            0 -> {
                model.queryPurchasesAsync()
                continuation.resume(Unit)
                return
            }
            // Codes 2 and 6 need no extra step. -1 asks the connection to reconnect. Any other
            // code, or a null result, is reported before the shared failure path below.
            2, 6 -> Unit
            -1 -> model.connection.reconnect()
            else -> BRException(v).reportError()
        }
        val error = BRException(v)
        ErrorLogger.log(error, "Acknowledgment failed")
        // The first argument is 0 when the error is recoverable and 6 otherwise.
        continuation.resumeWithException(PVException(if (error.isRecoverable()) 0 else 6, purchase, BRException(v)))
    }

}
