package unnamed

/** Told when the set of stored items changes. */
interface ItemChangeListener {
    fun onItemsChanged(items: List<ItemInfo>, added: List<ItemInfo>, removed: List<ItemInfo>)
}
