package unnamed

import dralalio.launcher.core.LauncherComponent

class MediaItemList(
        launcher: LauncherComponent,
        private val item: TileItem?,
        private val library: ItemRepository
) : SelectItemInfoScreen(
        launcher = launcher,
        categoryId = 17,
        items = library.mediaItems
) {
    override val headerItem: HomeElement? = null

    /**
     * The scroll bar follows the edited item only while this screen is shown.
     */
    fun updateItems(): Boolean {
        return if (!isActive()) {
            false
        } else {
            item?.let { launcher.scrollBar.bindSection(it, this) }
            true
        }
    }

    /**
     * The item being edited (none from the settings) and media items of type 3 can never be selected.
     */
    override fun isSelectable(item: TileItem): Boolean {
        return when {
            item == this.item -> false
            item is TypedMediaItem && item.mediaType == 3 -> false
            else -> true
        }
    }

    override fun setSelectedItems(items: List<TileItem>) {
        library.selectedItems = items
        updateItems()
    }
}
