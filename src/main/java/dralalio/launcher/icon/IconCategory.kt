package dralalio.launcher.icon

/**
 * The title is not stored; only items are kept, in the order they were added.
 */
class IconCategory(title: String) {
	val items: ArrayList<ResourceItem> = ArrayList()

	fun addItem(item: ResourceItem) {
		items.add(item)
	}
}
