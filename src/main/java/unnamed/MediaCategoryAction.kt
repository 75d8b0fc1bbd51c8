package unnamed

import dralalio.launcher.core.LauncherComponent

/**
 * Opens the screen that picks the music section's apps, once the home screen shows again.
 */
class MediaCategoryAction(private val launcher: LauncherComponent) : Runnable {
    override fun run() {
        // Each run pushes a new picker screen for the music apps.
        launcher.screenStack.push(MediaItemList(launcher, null, launcher.repository.itemRepository))
    }
}
