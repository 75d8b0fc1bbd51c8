/*
 * A function object that treats two purchases as matching only when they are equal.
 */
package unnamed

import com.android.billingclient.api.Purchase

internal object PurchaseMatcher : (Purchase, Purchase) -> Boolean {

    override operator fun invoke(fromFlow: Purchase, fromHistory: Purchase): Boolean {
        return fromFlow == fromHistory
    }

}
