package unnamed

/** The listeners told when the stored items were reloaded, with the items added and removed. */
class RecordStore {

    private val listeners = mutableListOf<RecordListener>()

    fun addListener(listener: RecordListener) {
        // A listener added twice is held once, so it is told once.
        if (listener !in listeners) listeners.add(listener)
    }

    fun removeListener(listener: RecordListener) {
        listeners.remove(listener)
    }

    fun notifyItemsUpdated(items: List<ItemInfo>, added: List<ItemInfo>, removed: List<ItemInfo>) {
        // A copy is iterated, so listeners may remove themselves while being told.
        listeners.toList().forEach { it.onItemsUpdated(items, added, removed) }
    }
}
