package unnamed

import android.content.ComponentName
import android.content.pm.LauncherActivityInfo
import dralalio.launcher.core.LauncherAppComponent

/** Finds the installed launcher activity behind a stored item's component. */
class AppResolver(private val component: LauncherAppComponent) {

    /**
     * Scans the full activity list on every call; null when no listed activity has this component.
     */
    fun getLauncherActivity(name: ComponentName): LauncherActivityInfo? =
        component.saveSystem.listActivityInfos().firstOrNull { it.componentName == name }
}
