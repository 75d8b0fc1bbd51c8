/*
 * Base for a home page whose subclasses supply a ScreenController; by default every page is shown
 * and available.
 */
package unnamed

import dralalio.launcher.core.LauncherComponent
import dralalio.launcher.ui.HomeActivity

abstract class HomePage(private val launcher: LauncherComponent) {
    protected fun getLauncher(): LauncherComponent = launcher

    open fun isHidden() = false
    open fun isAvailable() = true

    abstract fun createFragment(activity: HomeActivity): ScreenController
}
