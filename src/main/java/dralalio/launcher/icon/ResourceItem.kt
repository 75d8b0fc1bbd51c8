/*
 * Holds a pack drawable id and its entry name, which is empty when resources are missing or the
 * lookup fails.
 */
package dralalio.launcher.icon

class ResourceItem(pack: IconPack, val resourceId: Int) {

	val resourceName: String

	init {
		var name = ""
		try {
			val resources = pack.resources
			if (resources != null) {
				name = resources.getResourceEntryName(resourceId) ?: ""
			}
		} catch (ignored: Exception) {}

		resourceName = name
	}

}
