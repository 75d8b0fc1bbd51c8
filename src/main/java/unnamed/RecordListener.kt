package unnamed

/** Hears the changes to the stored records: per item for the indices it handles, and in bulk. */
interface RecordListener {
    fun onItemAdded(id: Int, item: TileItem)
    fun onItemRemoved(id: Int, item: TileItem)
    fun onItemsMoved(id: Int, original: List<TileItem>, original2: List<TileItem>)
    /**
     * Empty by default, so a listener overrides it only for bulk changes.
     */
    fun onItemsUpdated(items: List<TileItem>, added: List<TileItem>, removed: List<TileItem>) {}
    fun handlesIndex(index: Int): Boolean
}
