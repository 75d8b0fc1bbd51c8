/*
 * Supplies a new unbounded Channel of BillingResult on each call, so sends never suspend.
 */
package unnamed

import com.android.billingclient.api.BillingResult
import kotlinx.coroutines.channels.Channel

internal object UnlimitedChannelSupplier : () -> Channel<BillingResult> {

    override fun invoke(): Channel<BillingResult> = Channel(Channel.UNLIMITED)

}
