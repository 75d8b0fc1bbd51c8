package unnamed

import dralalio.launcher.core.LauncherComponent

/**
 * Opens the screen that picks the favorites on the home list, once the home screen shows again.
 */
class AddShortcutAction(private val launcher: LauncherComponent) : Runnable {
    override fun run() {
        // Each run pushes a new screen, so two runs stack two of them.
        launcher.screenStack.push(AddFavoritesToolbarScreen(launcher, null))
    }
}
