package unnamed

import android.content.Context
import dralalio.launcher.core.LauncherAppComponent
import dralalio.launcher.core.AppComponent

/**
 * Retries what failed for want of a network: the purchases' query.
 */
class RetryListener(private val context: Context, private val component: AppComponent) {

    /**
     * Only a launcher component has entitlements; for any other this does nothing.
     */
    fun onRetry() {
        (component as? LauncherAppComponent)?.entitlements?.queryPurchasesAsync()
    }
}
