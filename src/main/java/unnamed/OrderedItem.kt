package unnamed

/** A row that [SectionedItemAdapter] sorts by priority, then by index. */
interface OrderedItem {
    /**
     * Compared first; getIndex only breaks ties between equal priorities.
     */
    fun priority(): Int
    fun getIndex(): Int
}
