package unnamed

import dralalio.launcher.core.LauncherAppComponent
import dralalio.launcher.util.ActivityKey

/**
 * The apps of the music section: the items the edit screen lists under its music header
 * ([Repository.hiddenItems]), kept under the key the repository loads them from.
 */
class ItemRepository(
    private val component: LauncherAppComponent,
    private val repository: Repository
) {

    /** The music apps, in their stored order. */
    val mediaItems: List<ItemInfo> get() = repository.hiddenItems.items

    /** Replaces the music apps and stores their ids. */
    var selectedItems: List<ItemInfo>
        get() = mediaItems
        set(value) {
            repository.hiddenItems.setItems(value)
            // Ids are stored comma-separated in list order, e.g. items 3 and 8 give "3,8"; an
            // empty list stores "".
            component.preferences.edit()
                .putString(KEY_MEDIA_ITEMS, value.joinToString(",") { it.dbItem.id.toString() })
                .apply()
        }

    /** Adds the app of a stored app record, found by its activity and user. */
    fun addMediaDevice(record: StorageRecord) {
        val key = ActivityKey(component, record)
        // Matched by activity and user; when no stored app matches, nothing is added.
        val item = repository.getItemStore().getAll().firstOrNull {
            it is CachedDevice && it.getComponentInfo() == key
        } ?: return
        // An app already in the section is not added twice; new ones go at the end.
        if (item !in mediaItems) selectedItems = mediaItems + item
    }

    companion object {
        /** The key [Repository] reads [Repository.hiddenItems] from. */
        private const val KEY_MEDIA_ITEMS = "dralalio.launcher.key.HIDDEN_ITEMS"
    }
}
