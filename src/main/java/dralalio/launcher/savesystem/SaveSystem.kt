package dralalio.launcher.savesystem

import android.content.Context
import android.content.pm.LauncherActivityInfo
import android.content.pm.LauncherApps
import android.os.UserHandle
import android.os.UserManager
import dralalio.launcher.core.LauncherAppComponent
import dralalio.launcher.core.LauncherComponent
import dralalio.launcher.core.LauncherStateSnapshot
import unnamed.LauncherItemReinitializer

/**
 * The stored launcher state and the installed apps it is kept in step with.
 */
class SaveSystem(private val component: LauncherAppComponent, private val snapshot: LauncherStateSnapshot) {

    private val launcherApps = component.appContext.getSystemService(Context.LAUNCHER_APPS_SERVICE) as LauncherApps
    private val userManager = component.appContext.getSystemService(Context.USER_SERVICE) as UserManager

    val widgetDao get() = component.database.widgetDao()

    /**
     * The launcher activities of every user profile.
     */
    fun listActivityInfos(): List<LauncherActivityInfo> =
        userManager.userProfiles.flatMap { launcherApps.getActivityList(null, it) }

    companion object {
        /**
         * Keeps the items in step with the installed apps: a package that is added, removed or
         * changed rebuilds them.
         */
        fun init(component: LauncherComponent) {
            val launcherApps = component.appContext.getSystemService(Context.LAUNCHER_APPS_SERVICE) as LauncherApps
            launcherApps.registerCallback(object : LauncherApps.Callback() {
                override fun onPackageAdded(packageName: String, user: UserHandle) = refresh()
                override fun onPackageRemoved(packageName: String, user: UserHandle) = refresh()
                override fun onPackageChanged(packageName: String, user: UserHandle) = refresh()
                override fun onPackagesAvailable(packageNames: Array<out String>, user: UserHandle, replacing: Boolean) = refresh()
                override fun onPackagesUnavailable(packageNames: Array<out String>, user: UserHandle, replacing: Boolean) = refresh()

                private fun refresh() {
                    LauncherItemReinitializer(component, 1)
                }
            })
        }
    }
}
