package dralalio.launcher.icon

/**
 * Items are kept in the order they were added.
 */
class IconCategory(val title: String) {
	val items: ArrayList<ResourceItem> = ArrayList()

	fun addItem(item: ResourceItem) {
		items.add(item)
	}
}
