/*
 * Reads another installed package's resources so its drawables can be offered as icon choices and
 * used to restyle app icons. loadCategories walks the pack's drawable XML, turns "@type/name" or
 * "@number" references into resource ids and wraps them as ResourceItems. The loaders decode ids
 * or names into BitmapIconDrawables; they report exceptions and return null. decorate works only
 * after the secondary constructor has set provider, and it draws that pack's background, mask and
 * foreground around a given icon.
 */
package dralalio.launcher.icon

import android.content.ComponentName
import android.content.Context
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.drawable.Drawable
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import dralalio.launcher.core.AppComponent
import org.xmlpull.v1.XmlPullParser
import unnamed.CrashReporter

open class IconPack(private val context: Context, val packageName: String) {

	/** The app-filter pack whose iconback, iconmask, iconupon and scale [decorate] applies. */
	private var provider: IconPackProvider? = null

	/**
	 * The context comes from host's appContext.
	 */
	constructor(provider: IconPackProvider, host: AppComponent) : this(host.appContext, provider.packageName) {
		this.provider = provider
	}

	/**
	 * This is null when the package manager cannot supply the package's resources, for example
	 * when the pack is not installed. Every loader then yields nothing.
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
		// The "All" category always comes first and receives every item. Without resources the
		// list holds only it, while a missing XML or any exception yields an empty list.
		val allCategory = IconCategory("All")
		result.add(allCategory)

		try {
			if (resources == null) return result

			val parser = IconPackManager.openXmlResource(context, packageName, "drawable")
					?: return emptyList()

			var category: IconCategory? = null

			while (parser.next() != XmlPullParser.END_DOCUMENT) {
				// Only start tags matter. A category tag makes later items also go into that
				// category, and items that come before any category go only into All.
				if (parser.eventType != XmlPullParser.START_TAG) continue

				when (parser.name) {
					"category" -> {
						val title = parser.getAttributeValue(null, "title") ?: ""

						category = IconCategory(resolveStringRef(resources, title))
						result.add(category)
					}
					"item" -> {
						val drawable = parser.getAttributeValue(null, "drawable") ?: continue

						val drawableId = resolveDrawableId(resources, drawable)
						// A reference that cannot be resolved gives 0, and that item is skipped.
						if (drawableId != 0) {
							val item = ResourceItem(this, drawableId)

							allCategory.addItem(item)
							category?.addItem(item)
						}
					}
				}
			}
			(parser as? AutoCloseable)?.close()
		} catch (e: Exception) {
			CrashReporter.report(e)
			return emptyList()
		}

		return result
	}

	private fun resolveStringRef(resources: Resources, str: String): String {
		try {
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
			check(s.startsWith("@"))

			val value = s.substring(1)
			try {
				return value.toInt()
			} catch (e: NumberFormatException) {
				val ss = value.split("/".toRegex())
						.dropLastWhile { it.isEmpty() }
						.toTypedArray()
				check(ss.size >= 2)

				return resources.getIdentifier(ss[1], ss[0], packageName)
			}
		} catch (e: IllegalStateException) {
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
			CrashReporter.report(e)
		}

		return null
	}

	fun loadDrawableById(id: Int): Drawable? {
		try {
			val bitmap: Bitmap? = BitmapFactory.decodeResource(resources, id)

			if (bitmap != null) {
				return BitmapIconDrawable(bitmap)
			}
		} catch (e: Exception) {
			CrashReporter.report(e)
		}

		return null
	}

	/** The pack's icon for [name]; a plain pack has no per-app entries. */
	open fun loadDrawable(name: ComponentName): Drawable? = null

	/**
	 * Draws [icon] the way the pack draws apps it has no icon for: on its iconback, scaled by its
	 * scale factor, cut by its iconmask and covered by its iconupon. Null without a pack.
	 */
	fun decorate(icon: Drawable): Drawable? {
		val pack = provider ?: return null
		val back = pack.background?.let { pack.loadDrawableByName(it) as BitmapIconDrawable? }?.bitmap
		val mask = pack.mask?.let { pack.loadDrawableByName(it) as BitmapIconDrawable? }?.bitmap
		val upon = pack.foreground?.let { pack.loadDrawableByName(it) as BitmapIconDrawable? }?.bitmap
		// When there is nothing to apply, the original icon is returned undecorated.
		if (back == null && mask == null && upon == null && pack.scale == 1f) return icon

		// The size follows the background's width, else the icon's intrinsic width, else 192. For
		// size 192 and scale 0.8 the inset is (192 - 153.6)/2 = 19.2, truncated to 19, so the icon
		// fills 19..173. This overwrites the bounds of the icon that was passed in.
		val size = back?.width ?: icon.intrinsicWidth.takeIf { it > 0 } ?: 192
		val iconLayer = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
		val layerCanvas = Canvas(iconLayer)
		val inset = ((size - size * pack.scale) / 2).toInt()
		icon.setBounds(inset, inset, size - inset, size - inset)
		icon.draw(layerCanvas)
		val paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
		val full = android.graphics.Rect(0, 0, size, size)
		if (mask != null) {
			// The opaque parts of the mask are cut out of the app icon.
			paint.xfermode = PorterDuffXfermode(PorterDuff.Mode.DST_OUT)
			layerCanvas.drawBitmap(mask, null, full, paint)
			paint.xfermode = null
		}

		// The background, the masked icon layer and the foreground are drawn in that order, so the
		// foreground covers the icon. The mask acts on a separate layer so it never cuts the
		// background.
		val result = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
		val canvas = Canvas(result)
		back?.let { canvas.drawBitmap(it, null, full, paint) }
		canvas.drawBitmap(iconLayer, 0f, 0f, paint)
		upon?.let { canvas.drawBitmap(it, null, full, paint) }
		return BitmapIconDrawable(result)
	}
}
