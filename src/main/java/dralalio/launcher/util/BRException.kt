package dralalio.launcher.util

import com.android.billingclient.api.BillingResult

/**
 * A billing call that did not answer OK, with the store's result (null when none came).
 */
class BRException(val result: BillingResult?) :
    Exception("Billing response code ${result?.getResponseCode()}") {

    /**
     * True when the store was only unreachable for a while (service disconnected, timed out or
     * unavailable), so the same call may succeed later.
     */
    fun isRecoverable(): Boolean = when (result?.getResponseCode()) {
        -3, -1, 2 -> true
        else -> false
    }
}

/** Reports this error through the launcher's crash reporter. */
fun Throwable.reportError() = report()
