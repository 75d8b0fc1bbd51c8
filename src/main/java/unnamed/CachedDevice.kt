/*
 * Wraps one launchable activity of a package and user, filled from an IconEntry through
 * updateFrom. Opening starts the activity directly when the profile is not in quiet mode and
 * through LauncherApps otherwise, with a details transition or an error report on failure. The
 * banner is looked up in the item database on every read.
 */
package unnamed

import android.content.ActivityNotFoundException
import android.content.ComponentName
import android.content.Intent
import android.content.pm.LauncherApps
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Bundle
import android.view.View
import dralalio.launcher.core.AppComponent
import dralalio.launcher.core.LauncherComponent
import dralalio.launcher.icon.IconLoader
import dralalio.launcher.savesystem.sql.SqlRecord
import dralalio.launcher.savesystem.sql.itemDao
import dralalio.launcher.scrollbar.RowItem
import dralalio.launcher.util.ActivityKey
import dralalio.launcher.util.IntentHelper
import dralalio.launcher.util.KotlinUtil
import dralalio.launcher.util.PackageUserKey

class CachedDevice(appComponent: AppComponent, entry: IconEntry) : ItemInfo(appComponent, PackageUserKey(appComponent, entry), SqlRecord(entry.getId(), 0)) {
    var updateTime: Long = 0
        private set
    /**
     * Built from the entry's class name; updateFrom later rejects any entry whose package or class
     * differs from it.
     */
    private val componentInfo = ActivityKey(packageUser, entry.getClassName())
    private val launchIntent: Intent by KotlinUtil.createLazy { buildLaunchIntent() }
    private var isPersistent = false
    private var flags = 0
        private set
    /**
     * Read once at construction, so later quiet-mode changes are not seen; false while the profile
     * is in quiet mode.
     */
    override val isAvailable = !(appComponent.appContext.getSystemService(android.content.Context.USER_SERVICE) as android.os.UserManager).isQuietModeEnabled(componentInfo.user)

    /**
     * Must run after componentInfo is set, because updateFrom checks the entry against it.
     */
    init {
        updateFrom(entry)
    }

    private fun buildLaunchIntent() = Intent(Intent.ACTION_MAIN)
            .addCategory(Intent.CATEGORY_LAUNCHER)
            .setComponent(componentInfo.component)
            .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    or Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED)

    fun getComponentInfo() = componentInfo

    /**
     * Worked example: flags 0x100 gives 0x100 and 0x580 = 0x100, so not removable; flags 0x20
     * gives 0, so removable.
     */
    val isRemovable: Boolean
        get() = flags and 0x580 == 0

    /**
     * Shares bit 0x100 with the removable mask, so that bit makes the item both immovable and
     * non-removable.
     */
    override fun isMovable(): Boolean = flags and 0x300 == 0

    val isPending: Boolean
        get() = flags and 0x40 == 0x40

    fun uninstall() {
        // Used only by the ACTION_UNINSTALL_PACKAGE fallback; the first intent's setData replaces
        // it with a URI carrying the class name as fragment.
        val uri = Uri.parse("package:" + componentInfo.packageName)
        try {
            getContext().startActivity(Intent(Intent.ACTION_DELETE, uri)
                    .setData(Uri.fromParts("package", componentInfo.packageName, componentInfo.className))
                    .putExtra(Intent.EXTRA_USER, componentInfo.user)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        } catch (e: ActivityNotFoundException) {
            try {
                getContext().startActivity(Intent(Intent.ACTION_UNINSTALL_PACKAGE, uri)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            } catch (uninstallError: ActivityNotFoundException) {
                // Reached only when neither uninstall intent finds an activity.
                CrashReporter.reportError(getContext())
                CrashReporter.report(uninstallError)
            }
        }

    }

    fun isPersistentFlag() = isPersistent

    override val banner: Drawable?
        get() = try {
            // Scans every stored item on each read, matching title to package name and description
            // to class name; the first match is decoded, and any exception yields null.
            val record = getLauncher().database.itemDao().allItems.firstOrNull { it.title == componentInfo.packageName && it.description == componentInfo.className }
            // The decoded result is enabled only while the item is removable.
            record?.let { IconLoader.bitmapFromPng(it.data) }?.apply { enabled = isRemovable }
        } catch (e: Exception) {
            null
        }

    fun updateFrom(entry: IconEntry) {
        require(componentInfo.packageName == entry.getPackageName() && componentInfo.className == entry.getClassName()) { "Component name doesn't match: " + componentInfo.component + " vs " + ComponentName(entry.getPackageName(), entry.getClassName()) }

        // Flag bit 0x8 marks a persistent entry.
        isPersistent = (entry.getFlags() and 8) != 0
        flags = entry.getFlags()

        updateTime = entry.getUpdateTime()
        // The label is passed twice, and the sort key depends only on the profile user.
        bindItemInfo(entry.getId(),
                entry.getLabel(),
                entry.getLabel(),
                icon = IconLoader.bitmapFromPng(entry.getIcon()),
                flags = entry.getFlags(),
                sortKey = RowItem.fromUser(packageUser.user),
                count = entry.getCount(),
                priority = entry.getPriority()
        )
    }

    override fun open(component: LauncherComponent, view: View?, item: AdapterItem?, bundle: Bundle?) {
        try {
            if (isAvailable) {
                launchIntent.setSourceBounds(view?.let { IntentHelper.getBounds(it) })
                getContext().startActivity(launchIntent, bundle)
            } else {
                launcherApps.startMainActivity(componentInfo.component, componentInfo.user, view?.let { IntentHelper.getBounds(it) }, bundle)
            }
            item?.let { open(component, it) }
        } catch (e: Exception) {
            // On failure, an immovable item with both a view and an adapter item gets a details
            // transition; every other failure is reported.
            if (!isMovable() && view != null && item != null) {
                component.detailsLauncher.beginTransition(view, item, this)
            } else {
                CrashReporter.reportError(getContext())
            }
        }
    }

    /**
     * Opens the system app details page for this component and user, using rect as source bounds.
     */
    override fun onBoundsChanged(component: LauncherComponent, rect: Rect, bundle: Bundle) {
        launcherApps.startAppDetailsActivity(componentInfo.component, componentInfo.user, rect, bundle)
    }

    /** Starts activities of other user profiles and their app info pages. */
    private val launcherApps: LauncherApps
        get() = getContext().getSystemService(LauncherApps::class.java)
}
