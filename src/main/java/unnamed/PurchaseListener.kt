package unnamed

import dralalio.launcher.core.LauncherComponent

/**
 * Waits for the Pro purchase: once the entitlements turn Pro it opens the Pro screen (message 34),
 * which then shows the unlocked state, and stops listening.
 */
class PurchaseListener(private val launcher: LauncherComponent) : PurchaseModel.EntitlementsListener {

    override fun onEntitlementsChanged(state: PurchaseModel.State) {
        if (!state.isPro) return
        // Removed before posting, so a later Pro notice does not open the screen again.
        launcher.entitlements.removeListener(this)
        launcher.messages.post(34)
    }
}
