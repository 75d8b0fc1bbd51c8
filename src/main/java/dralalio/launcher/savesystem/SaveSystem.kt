package dralalio.launcher.savesystem

import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.LauncherActivityInfo
import android.content.pm.LauncherApps
import android.os.UserHandle
import android.os.UserManager
import dralalio.launcher.core.LauncherAppComponent
import dralalio.launcher.core.LauncherComponent
import dralalio.launcher.core.LauncherStateSnapshot
import dralalio.launcher.savesystem.sql.itemDao
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import unnamed.LauncherItemReinitializer
import unnamed.StorageRecord

/**
 * The stored launcher state and the installed apps it is kept in step with.
 */
class SaveSystem(private val component: LauncherAppComponent, private val snapshot: LauncherStateSnapshot) {

    private val launcherApps = component.appContext.getSystemService(Context.LAUNCHER_APPS_SERVICE) as LauncherApps
    private val userManager = component.appContext.getSystemService(Context.USER_SERVICE) as UserManager

    val widgetDao get() = component.database.widgetDao()

    /** The installed packages, whose records (keyed by the package's uid) hold their labels. */
    val packageEntries: List<ApplicationInfo> get() = component.appContext.packageManager.getInstalledApplications(0)

    fun entryFor(uid: Int): StorageRecord? = component.database.itemDao().getRecord(uid)

    fun saveEntry(record: StorageRecord) = component.database.itemDao().saveItem(record)

    fun createEntry(uid: Int, label: String) {
        // One timestamp for creation, start and modification, so a new record's three times are
        // equal.
        val now = System.currentTimeMillis()
        saveEntry(StorageRecord(identifiers = uid, title = null, description = null, createdAt = now, count = 0,
            startTime = now, length = 0, capacity = 0, expiry = 0, version = 0, modifiedAt = now).apply {
            // The label is stored as both label and tag; data is set to an empty array rather than
            // left unset.
            this.label = label
            tag = label
            data = ByteArray(0)
        })
    }

    /**
     * Builds and stores a record for each of [activities]; the launcher's own activity and an
     * activity without label or icon get none.
     */
    fun addEntries(activities: List<LauncherActivityInfo>) {
        val factory = AppEntityFactory(component)
        // An activity whose entity fails is dropped, so one bad activity does not stop the rest.
        component.database.itemDao().insertTiles(activities.mapNotNull { info ->
            try {
                factory.createEntity(info, 0)
            } catch (e: EntityException) {
                null
            }
        })
    }

    /** Drops the records of [packageName] for [user], after it was removed. */
    fun removeEntries(packageName: String, user: UserHandle) {
        val dao = component.database.itemDao()
        // Records hold the user by serial, not by handle.
        val serial = component.userCache.userSerial(user)
        // Scans every row; a record matches where title holds the package name and createdAt the
        // user's serial.
        dao.allItems.filter { it.title == packageName && it.createdAt == serial }.forEach { dao.clearItems(it) }
    }

    /**
     * The launcher activities of every user profile.
     */
    fun listActivityInfos(): List<LauncherActivityInfo> =
        userManager.userProfiles.flatMap { launcherApps.getActivityList(null, it) }

    companion object {
        /**
         * Keeps the items in step with the installed apps: a package that is added or removed
         * gains or loses its records, one that is changed is relabelled.
         */
        fun init(component: LauncherComponent) {
            val launcherApps = component.appContext.getSystemService(Context.LAUNCHER_APPS_SERVICE) as LauncherApps
            launcherApps.registerCallback(object : LauncherApps.Callback() {
                override fun onPackageAdded(packageName: String, user: UserHandle) = update {
                    component.saveSystem.addEntries(launcherApps.getActivityList(packageName, user))
                }

                override fun onPackageRemoved(packageName: String, user: UserHandle) = update {
                    component.saveSystem.removeEntries(packageName, user)
                }

                // Changes and availability rebuild the items rather than editing single records.
                override fun onPackageChanged(packageName: String, user: UserHandle) = refresh()
                override fun onPackagesAvailable(packageNames: Array<out String>, user: UserHandle, replacing: Boolean) = refresh()
                override fun onPackagesUnavailable(packageNames: Array<out String>, user: UserHandle, replacing: Boolean) = refresh()

                private fun refresh() {
                    LauncherItemReinitializer(component, 1)
                }

                /** Changes the records off the main thread, then shows the apps anew. */
                private fun update(change: () -> Unit) {
                    component.launch {
                        // Database writes run on the IO dispatcher; the reload starts only after
                        // they finish.
                        withContext(Dispatchers.IO) { change() }
                        component.repository.reloadItems(component)
                    }
                }
            })
        }
    }
}
