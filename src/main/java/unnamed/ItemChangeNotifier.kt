package unnamed

import dralalio.launcher.core.LauncherComponent
import kotlinx.coroutines.launch

/**
 * Collects changes made to stored item records in the background, then, on [notifyChanged],
 * reads the items anew from the records once, which rebuilds the shown rows.
 */
class ItemChangeNotifier(private val host: dralalio.launcher.core.AppComponent) {

    /** One record change: the live item and the record it was refreshed from. */
    sealed class Change(val item: ItemInfo, val record: Any)

    class DeviceChange(device: CachedDevice, record: StorageRecord) : Change(device, record)

    /** A package entry that got a new label. */
    class AppComponent(tile: ItemInfo, entry: Any) : Change(tile, entry)

    class WidgetChange(tile: ItemInfo, entry: Any) : Change(tile, entry)

    private val changes = ArrayList<Change>()
    private var refreshNeeded = false

    /** [applyChanges] marks a change the shown rows must be rebuilt for. */
    fun post(change: Change, applyChanges: Boolean) {
        // The lock guards both the queue and the flag, as changes are posted from background
        // threads.
        synchronized(changes) {
            changes.add(change)
            if (applyChanges) refreshNeeded = true
        }
    }

    fun notifyChange(change: Change, applyChanges: Boolean) = post(change, applyChanges)

    fun notifyChanged() {
        val refresh = synchronized(changes) {
            val any = changes.isNotEmpty()
            // Cleared under the lock, so changes posted after this wait for the next call.
            changes.clear()
            val r = refreshNeeded || any
            refreshNeeded = false
            r
        }
        // The reload runs outside the lock; a host that is not a LauncherComponent gets no reload.
        if (refresh) (host as? LauncherComponent)?.let { launcher -> launcher.launch { launcher.repository.reloadItems(launcher) } }
    }

    fun flush() = notifyChanged()
}
