package dralalio.launcher.icon

import android.content.Context
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.drawable.Drawable
import org.xmlpull.v1.XmlPullParser
import unnamed.ErrorReporter

class IconPack2(private val context: Context, val packageName: String) {

	/**
	 * This is null when the package's resources cannot be loaded, and then every loader returns
	 * nothing.
	 */
	val resources: Resources? = try {
		context.packageManager
				.getResourcesForApplication(packageName)
	} catch (ignored: Exception) {
		null
	}

	fun loadCategories(): List<IconCategory> {
		val resources = this.resources

		val result = ArrayList<IconCategory>()
		// "All" always comes first and receives every resolved item.
		val allCategory = IconCategory("All")
		result.add(allCategory)

		try {
			// Missing resources return only the empty "All" category, but a missing or failing
			// parser returns an empty list.
			if (resources == null) return result

			val parser = IconPackManager.getXmlParser(context, packageName, "drawable")
					?: return emptyList()

			var category: IconCategory? = null

			while (parser.next() != XmlPullParser.END_DOCUMENT) {
				if (parser.eventType != XmlPullParser.START_TAG) continue

				when (parser.name) {
					"category" -> {
						val title = parser.getAttributeValue(null, "title")

						category = IconCategory(resolveStringRef(resources, title))
						result.add(category)
					}
					"item" -> {
						val drawable = parser.getAttributeValue(null, "drawable")

						val drawableId = resolveDrawableId(resources, drawable)
						// Zero means the reference did not resolve, so the item is dropped.
						if (drawableId != 0) {
							val item = ResourceItem(this, drawableId)

							allCategory.addItem(item)
							// Items that come before any category tag go only into "All".
							category?.addItem(item)
						}
					}
				}
			}
		} catch (e: Exception) {
			ErrorReporter.report(e)
			return emptyList()
		}

		return result
	}

	private fun resolveStringRef(resources: Resources, str: String): String {
		try {
			// Accepts "@<numeric id>" or "@type/name". Anything else, or any failure, returns the
			// raw text.
			return if (str.startsWith("@")) {
				val value = str.substring(1)
				try {
					resources.getString(value.toInt())
				} catch (e: NumberFormatException) {
					val ss = value.split("/".toRegex())
							.dropLastWhile { it.isEmpty() }
							.toTypedArray()
					check(ss.size >= 2)
					resources.getString(resources.getIdentifier(ss[1], ss[0], packageName))
				} catch (e: Resources.NotFoundException) {
					val ss = value.split("/".toRegex())
							.dropLastWhile { it.isEmpty() }
							.toTypedArray()
					check(ss.size >= 2)
					resources.getString(resources.getIdentifier(ss[1], ss[0], packageName))
				}
			} else str
		} catch (e: Exception) {}

		return str
	}

	private fun resolveDrawableId(resources: Resources, s: String): Int {
		try {
			// A value without "@" throws IllegalStateException and goes to the plain drawable-name
			// lookup below.
			check(s.startsWith("@"))

			val value = s.substring(1)
			try {
				return value.toInt()
			} catch (e: NumberFormatException) {
				val ss = value.split("/".toRegex())
						.dropLastWhile { it.isEmpty() }
						.toTypedArray()
				// For example, "@drawable/clock" splits into type "drawable" and name "clock".
				check(ss.size >= 2)

				return resources.getIdentifier(ss[1], ss[0], packageName)
			}
		} catch (e: IllegalStateException) {
			// Also reached when "@type/name" has fewer than two parts. getIdentifier returns 0
			// when nothing matches.
			return resources.getIdentifier(s, "drawable", packageName)
		}
	}

	/**
	 * Loads icon by name
	 * @param name name of icon
	 * @return Drawable of icon or null if icon wasn't loaded
	 */
	fun loadDrawableByName(name: String): Drawable? {
		try {
			if (resources != null) {
				val id = resources.getIdentifier(name, "drawable", packageName)

				if (id != 0) {
					val bitmap: Bitmap? = BitmapFactory.decodeResource(resources, id)

					if (bitmap != null) {
						return BitmapIconDrawable(bitmap)
					}
				}
			}
		} catch (e: Exception) {
			ErrorReporter.report(e)
		}

		return null
	}

	fun loadDrawableById(id: Int): Drawable? {
		try {
			// resources may be null here; any exception is reported and null is returned.
			val bitmap: Bitmap? = BitmapFactory.decodeResource(resources, id)

			if (bitmap != null) {
				return BitmapIconDrawable(bitmap)
			}
		} catch (e: Exception) {
			ErrorReporter.report(e)
		}

		return null
	}
}
