package unnamed

/**
 * Hears of changes to the stored items: bulk updates, and single items added, removed or moved
 * at an index. A listener handles only the indexes it accepts.
 */
interface RecordListener {
    fun onItemsUpdated(items: List<TileItem>, added: List<TileItem>, removed: List<TileItem>) {}

    fun onItemAdded(id: Int, item: TileItem)

    fun onItemRemoved(id: Int, item: TileItem)

    fun onItemsMoved(id: Int, original: List<TileItem>, moved: List<TileItem>)

    /** Whether per-item changes at [index] reach this listener; every index unless overridden. */
    fun handlesIndex(index: Int): Boolean = true

    /** The same question as [handlesIndex], under the name the id filters use. */
    fun acceptsId(id: Int): Boolean = handlesIndex(id)
}
