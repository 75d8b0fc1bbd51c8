package unnamed

import dralalio.launcher.core.LauncherComponent

class MediaItemList(
        launcher: LauncherComponent,
        private val item: TileItem,
        private val library: ItemRepository
) : SelectItemInfoScreen(
        launcher = launcher,
        categoryId = 17,
        items = library.mediaItems
) {
    override val headerItem: HomeElement? = null

    /**
     * The scroll bar selection follows only a successful base update.
     */
    override fun updateItems(): Boolean {
        return if (!super.updateItems()) {
            false
        } else {
            launcher.scrollBar.updateSelection(item, moveState.isMovable)
            true
        }
    }

    /**
     * The item being edited and media items of type 3 can never be selected.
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
