package unnamed

import dralalio.launcher.core.LauncherHost

/**
 * The items the home list has built: the app items, and the widget in the widget slot.
 */
class LoadedItems(private val host: LauncherHost) {

    /**
     * Read anew from the store on every access.
     */
    val cachedDevices: List<CachedDevice?> get() = host.repository.getItemStore().getAll().filterIsInstance<CachedDevice>()

    val packageTiles: List<ItemInfo> get() = host.repository.getItemStore().getAll()

    /**
     * Empty when the widget slot holds no widget.
     */
    val widgetTiles: List<ItemInfo> get() = listOfNotNull(host.repository.widgetHolder.widgetItem)
}
