/*
 * A Runnable that resets the activity's scrollbar controller when it runs.
 */
package unnamed

import dralalio.launcher.ui.HomeActivity

internal class PostHomeRunnable(private val activity: HomeActivity) : Runnable {
    override fun run() {
        activity.scrollbarController.reset()
    }
}
