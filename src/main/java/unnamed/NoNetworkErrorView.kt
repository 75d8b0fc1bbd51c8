/*
 * Fills the purchase sheet with a no-network message and, when LauncherUtils.isApi29OrLater is
 * true, a button that calls the retry listener. onBind shows the container and title each time it
 * runs.
 */
package unnamed

import android.view.View
import dralalio.launcher.R
import dralalio.launcher.purchase.ui.PurchaseProActivity
import dralalio.launcher.util.LauncherUtils

class NoNetworkErrorView(
    activity: PurchaseProActivity,
    private val retryListener: RetryListener
) : PurchaseSheet(activity) {

    override fun onBind() {
        container.visibility = View.VISIBLE

        titleText.also {
            it.visibility = View.VISIBLE
            it.text = activity.getText(R.string.error_no_network)
        }

        // Otherwise no button is set up here, so the sheet offers no retry.
        if (LauncherUtils.isApi29OrLater) {
            primaryButton.also {
                it.visibility = View.VISIBLE
                it.text = activity.getText(R.string.error_no_network_button)
            }
            primaryButton.setOnClickListener { retryListener.onRetry() }
        }
    }

}
