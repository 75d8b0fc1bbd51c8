package unnamed

/** Told when an item shown in an edit mode was replaced. */
interface EditModeDelegate {
    /**
     * Gets the count with the replaced item and its replacement.
     */
    fun onItemsUpdated(count: Int, oldItem: TileItem, newItem: TileItem)
}
