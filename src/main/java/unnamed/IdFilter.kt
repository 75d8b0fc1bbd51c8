/*
 * Record listener that routes every add, remove and move notification to an overridable ignore
 * hook, and accepts indices only from an optional id list.
 */
package unnamed

abstract class IdFilter(private val acceptedIds: Array<Int>?) : RecordListener {
    open fun ignore(id: Int) {}
    /**
     * True only for a non-null empty list; a null list accepts every index and is not empty.
     */
    fun isEmpty(): Boolean = acceptedIds != null && acceptedIds.isEmpty()
    override fun onItemAdded(id: Int, item: TileItem) { ignore(id) }
    override fun onItemRemoved(id: Int, item: TileItem) { ignore(id) }
    override fun onItemsMoved(id: Int, original: List<TileItem>, original2: List<TileItem>) { ignore(id) }
    override fun handlesIndex(id: Int): Boolean = if (acceptedIds != null) id in acceptedIds else true
}
