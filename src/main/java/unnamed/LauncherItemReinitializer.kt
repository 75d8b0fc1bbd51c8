package unnamed

import dralalio.launcher.savesystem.sql.widgetEntryDao
import dralalio.launcher.savesystem.sql.itemDao
import android.util.Log
import android.util.SparseArray
import dralalio.launcher.core.LauncherHost
import dralalio.launcher.savesystem.AppEntityFactory
import dralalio.launcher.savesystem.sql.DataBase
import dralalio.launcher.util.ActivityKey
import dralalio.launcher.util.SwitchCaseException
import dralalio.launcher.util.SystemStateTracker
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class LauncherItemReinitializer(private val host: LauncherHost, val mode: Int) {
    private val userHandle: Long = SystemStateTracker.getLastUpdatedDbTime(host)

    private val iconLoader: SystemStateTracker = SystemStateTracker(host)
    private val database: DataBase = host.database
    private val changeNotifier: ItemChangeNotifier = ItemChangeNotifier(host)
    private val labelFormatter: LabelNormalizer = LabelNormalizer(host)

    init {
        host.launch {
            SystemStateTracker.updateLastUpdatedDbTime(host)
            Log.d("LauncherItemReinit", "doInBackground. ReinitType: $mode")
            // The result of reinitAll is the change notifier, so apply runs notifyChanged on it
            // back on the host's context after the background work ends.
            withContext(Dispatchers.Default) { reinitAll() }.apply {
                notifyChanged()
                // Only mode 1 saves the icon loader state; mode 2 only refreshes icons.
                if (mode == 1) iconLoader.saveState()
            }
        }
    }

    private fun reloadActivityInfos() {
        val dao = database.itemDao()
        val activities = host.saveSystem.listActivityInfos()
        val activityLookup = activities.associateBy { ActivityKey(it) }
        val storedApps: Array<StorageRecord> = dao.allItems
        val appsBySaveId = SparseArray<StorageRecord>(storedApps.size)
        val appFactory = AppEntityFactory(host, null, userHandle, labelFormatter)

        for ((i, stored) in storedApps.withIndex()) {
            // Stored items with no matching installed activity are skipped, so they are neither
            // refreshed nor posted, but they are still saved unchanged below.
            val activityInfo = activityLookup[ActivityKey(host, stored)] ?: continue
            when (mode) {
                1 -> appFactory.refreshEntry(activityInfo, stored)
                2 -> appFactory.refreshIcon(activityInfo, stored)
                else -> throw SwitchCaseException(mode)
            }
            storedApps[i] = stored
            appsBySaveId.put(stored.identifiers, stored)
        }

        val cachedDevices = host.loadedItems.cachedDevices
        for (device in cachedDevices) {
            if (device == null) continue
            val storedApp = appsBySaveId[device.key.id] ?: continue
            // Only cached devices whose key id matches a refreshed stored item get a change
            // posted.
            changeNotifier.post(ItemChangeNotifier.DeviceChange(device, storedApp), true)
        }
        // All stored items are written back in one call after every device change has been posted.
        dao.updateTiles(storedApps.toList())
    }

    private fun syncPackageItems() {
        // Only mode 1 refreshes the package entries
        if (mode != 1) return
        val repository = host.saveSystem
        val packages = repository.packageEntries
        val activeTiles = host.loadedItems.packageTiles

        for (pkg in packages) {
            val name = pkg.packageName
            val newName = labelFormatter.format(name)
            // Tiles are matched by key id against the package uid; a linear scan runs for each
            // package.
            val activeTile = activeTiles.firstOrNull { it.key.id == pkg.uid }
            if (activeTile != null) {
                // Package exists and has active tile
                val savePackage = repository.entryFor(pkg.uid)
                if (savePackage != null) {
                    savePackage.label = newName
                    changeNotifier.post(ItemChangeNotifier.AppComponent(activeTile, savePackage), true)
                    repository.saveEntry(savePackage)
                }
            } else {
                // Package doesn't have any active tile
                // So we should create it
                repository.createEntry(pkg.uid, newName)
            }
        }
    }

    private fun reinitLabels() {
        // Only mode 1 refreshes the widget labels
        if (mode != 1) return
        val dao = database.widgetEntryDao()
        val tiles = dao.entries()
        val activeTiles = host.loadedItems.widgetTiles
        for (tile in tiles) {
            val name = tile.name
            val newName = labelFormatter.format(name)
            tile.label = newName
            activeTiles.firstOrNull { it.key.id == tile.tileId }?.let {
                // Unlike package and device changes, widget changes are posted with applyChanges
                // false.
                changeNotifier.post(ItemChangeNotifier.WidgetChange(it, tile), applyChanges = false)
            }
            dao.update(tile)
        }
    }

    /**
     * Order matters: activities first, then packages, then widget labels, all posted to the same
     * notifier.
     */
    fun reinitAll(): ItemChangeNotifier {
        reloadActivityInfos()
        syncPackageItems()
        reinitLabels()
        return changeNotifier
    }
}
