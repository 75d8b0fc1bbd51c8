package unnamed

import android.graphics.drawable.Drawable
import android.os.UserHandle
import dralalio.launcher.core.LauncherAppComponent
import dralalio.launcher.core.LauncherComponent
import dralalio.launcher.core.LauncherStateSnapshot
import dralalio.launcher.util.IconData
import dralalio.launcher.icon.IconLoader
import dralalio.launcher.savesystem.SaveSystem
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The launcher's items as the home list shows them: every app, the favorites in their pinned
 * order, the suggestions, the blocked and the hidden ones, the widget slot, the cached weather and
 * the icon pack in use.
 */
class Repository(
    private val component: LauncherAppComponent,
    private val saveSystem: SaveSystem,
    private val snapshot: LauncherStateSnapshot
) {

    /** One list of items that screens read and the edit screens replace; a kept list is saved. */
    inner class ItemList(initial: List<ItemInfo> = emptyList(), private val key: String? = null) {
        var items: List<ItemInfo> = initial
            private set

        fun setItems(list: List<ItemInfo>) {
            // A copy is kept, so later changes to the caller's list do not reach it.
            items = list.toList()
            // Saved as comma-separated record ids, e.g. "3,17,42"; a list without a key is not
            // saved.
            key?.let { preferencesStore.edit().putString(it, items.joinToString(",") { item -> item.dbItem.id.toString() }).apply() }
        }
    }

    /** The home list's widget slot, and the edit screens that follow it. */
    class WidgetHolder {
        private val delegates = mutableListOf<EditModeDelegate>()

        var widgetItem: ItemInfo? = null
            set(value) {
                val old = field
                field = value
                // Delegates hear only one widget replacing another; setting from or to null tells
                // no one.
                if (old != null && value != null) delegates.toList().forEach { it.onItemsUpdated(1, old, value) }
            }

        fun register(delegate: EditModeDelegate) {
            if (delegate !in delegates) delegates.add(delegate)
        }

        fun unregister(delegate: EditModeDelegate) {
            delegates.remove(delegate)
        }
    }

    /** Every app item, built from the stored icon entries. */
    inner class ItemStore {
        /**
         * Volatile, so a list swapped by update is seen at once on other threads.
         */
        @Volatile
        private var all: List<ItemInfo> = snapshot.iconEntries.map { CachedDevice(component, it) }

        fun getAll(): List<ItemInfo> = all

        /** Takes the entries read anew (new items, so that the list sees what changed). */
        fun update(entries: Array<IconEntry>) {
            all = entries.map { CachedDevice(component, it) }
        }
    }

    private val preferencesStore = component.preferences
    private val itemStore = ItemStore()

    val weather = WeatherCache(component.appContext)
    /** The stored widget (the table holds at most one) is on the home screen again. */
    val widgetHolder = WidgetHolder().apply { widgetItem = snapshot.widgetEntries.firstOrNull()?.let { WidgetTile(component, it) } }
    /**
     * Hidden items keep the app list's order; favorites below keep the stored order.
     */
    val hiddenItems = ItemList(itemStore.getAll().filter { it.dbItem.id in storedIds(KEY_HIDDEN) }, KEY_HIDDEN)
    val blockedItems = ItemList()
    val suggestions = ItemList()
    /**
     * Stored ids with no app left are dropped.
     */
    val favorites = ItemList(storedIds(KEY_PINNED).mapNotNull { id -> itemStore.getAll().firstOrNull { it.dbItem.id == id } }, KEY_PINNED)
    /** The music section's apps (the items of [hiddenItems]). */
    val itemRepository = ItemRepository(component, this)

    val pinnedItems: List<ItemInfo> get() = favorites.items

    private val iconLoader: IconLoader get() = component.iconLoader

    val iconPackName: String? get() = iconLoader.iconPackPackage

    fun getItemStore() = itemStore

    /**
     * An item counts as visible unless it is hidden or blocked.
     */
    fun isVisible(item: ItemInfo): Boolean = item !in hiddenItems.items && item !in blockedItems.items

    /**
     * Stores the favorites' order as the list shows it.
     */
    fun setPinnedOrder(items: List<ItemInfo>) {
        favorites.setItems(items)
    }

    /**
     * An item was opened: its use is recorded, which orders the suggestions and the recent ones.
     */
    fun open(launcher: LauncherComponent, item: ItemInfo, from: AdapterItem) {
        launcher.launch {
            withContext(Dispatchers.IO) {
                // The use is written on the IO dispatcher before the suggestions change.
                launcher.database.iconDao().markOpened(item.dbItem.id, System.currentTimeMillis())
            }
            // The opened item moves to the front, once; e.g. opening B in [A, B, C] gives [B, A,
            // C].
            suggestions.setItems(listOf(item) + suggestions.items.filter { it != item })
        }
    }

    /**
     * Reads the app records again, after apps were added or removed: the lists drop the items that
     * are gone, and the mode shown rebuilds its rows.
     */
    suspend fun reloadItems(launcher: LauncherComponent) {
        // Kept to tell which items came and went.
        val before = itemStore.getAll()
        itemStore.update(withContext(Dispatchers.IO) { component.database.iconDao().allIcons() })
        val items = itemStore.getAll()
        // The record listeners (the icon packs) learn which items came and went.
        launcher.recordStore.notifyItemsUpdated(items, items.filter { it !in before }, before.filter { it !in items })
        // Items are equal by their record: each list takes the new item of each record it still has.
        listOf(hiddenItems, blockedItems, suggestions, favorites).forEach { list -> list.setItems(list.items.mapNotNull { old -> items.firstOrNull { it == old } }) }
        // Comes after the lists are updated, so the rebuilt rows see no removed item.
        launcher.layoutManager.notifyChanged()
    }

    fun setIconPack(launcher: LauncherComponent, packageName: String?, label: String?) {
        iconLoader.savePackage(launcher, packageName ?: "", label ?: "")
    }

    /**
     * A null user means the current process's user.
     */
    fun createIconData(icon: Drawable, user: UserHandle?): IconData =
        iconLoader.badgeIcon(icon, user ?: android.os.Process.myUserHandle())

    /**
     * An unset key or non-numeric parts yield no ids; e.g. "3,,x,7" gives [3, 7].
     */
    private fun storedIds(key: String): List<Int> =
        preferencesStore.getString(key, "").orEmpty().split(',').mapNotNull { it.toIntOrNull() }

    companion object {
        private const val KEY_PINNED = "dralalio.launcher.key.PINNED_ORDER"
        private const val KEY_HIDDEN = "dralalio.launcher.key.HIDDEN_ITEMS"
    }
}
