package unnamed

/** Hears the changes to the stored records of the ids it accepts. */
interface RecordListener {
    fun onItemAdded(id: Int, item: TileItem)
    fun onItemRemoved(id: Int, item: TileItem)
    fun onItemsMoved(id: Int, original: List<TileItem>, original2: List<TileItem>)
    fun acceptsId(id: Int): Boolean
}
