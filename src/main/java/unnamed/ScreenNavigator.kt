package unnamed

import dralalio.launcher.core.LauncherComponent
import dralalio.launcher.ui.HomeActivity

/**
 * The home screen's lifecycle, home key and back key: the session work is the component's
 * [HomeKeyController]; back walks down the [ScreenStack].
 */
class ScreenNavigator(private val launcher: LauncherComponent) {

    private val keys: HomeKeyController get() = launcher.homeKeyController

    fun onCreate() = keys.onResume()

    fun onDestroy() = keys.onDestroy()

    /** The widgets take their updates while the home screen is shown. */
    fun onStart(activity: HomeActivity) {
        launcher.widgetManager.onStart(activity)
        keys.onHomePressed(activity)
    }

    fun onStop() {
        // The widgets stop taking updates while the home screen is hidden.
        launcher.widgetManager.onStop()
        keys.onStop()
    }

    fun onHomeIntent(activity: HomeActivity, pressed: Boolean) = keys.handleHomeIntent(activity, pressed)

    /** An open menu closes first; otherwise one step back. */
    fun onBackPressed() {
        // An open menu takes the back press; the modes and stack stay as they are.
        if (launcher.menuController.isBusy()) {
            launcher.menuController.close()
            return
        }
        navigateBack()
    }

    /** The mode shown handles back itself, or is left for the one below it. */
    fun navigateBack() {
        if (launcher.layoutManager.onBackPressed()) {
            // The mode handled back itself, and the stack is told its mode changed.
            launcher.screenStack.onModeChanged()
            return
        }
        // Otherwise the top screen is dismissed.
        launcher.screenStack.dismissTop()
    }
}
