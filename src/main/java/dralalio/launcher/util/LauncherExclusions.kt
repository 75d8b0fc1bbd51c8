package dralalio.launcher.util

import android.content.ComponentName
import dralalio.launcher.ui.HomeActivity

/**
 * The package name is written out here and is not read from a context.
 */
object LauncherExclusions {
    /** The launcher's own home activity, which never gets an app record. */
    fun getLauncherComponent(): ComponentName = ComponentName("dralalio.launcher", HomeActivity::class.java.name)
}
