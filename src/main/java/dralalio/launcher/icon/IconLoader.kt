/*
 * Turns app, shortcut and icon-pack drawables into square launcher bitmaps sized from preferences,
 * and converts between drawables, bitmaps and PNG bytes. loadIcon picks a source drawable, then
 * badgeIcon renders it with drawIconBitmap and adds the work-profile badge for other users. The
 * icon pack is loaded lazily once and cached along with its category list. savePackage resets both
 * caches after writing the preference, so the next loadIconPack call reads the new package.
 */
package dralalio.launcher.icon

import android.content.ComponentName
import android.content.Intent
import android.content.pm.LauncherActivityInfo
import android.content.pm.PackageManager
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.PaintDrawable
import android.os.UserHandle
import android.view.View
import dralalio.launcher.R
import dralalio.launcher.core.LauncherComponent
import dralalio.launcher.util.IconData
import java.io.ByteArrayOutputStream
import java.io.IOException
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserException
import unnamed.CrashReporter
import unnamed.LauncherItemReinitializer
import unnamed.UserHelper

class IconLoader(private val host: LauncherComponent.Dependencies, private val userHelper: UserHelper) {
    companion object {
        /**
         * Reuses a bitmap the drawable already holds without copying it. Otherwise it draws the
         * drawable into a new bitmap at its intrinsic size, or into a 1x1 bitmap when either
         * dimension is zero or negative.
         */
        fun drawableToBitmap(drawable: Drawable?): Bitmap? {
            if (drawable == null) {
                return null
            } else if (drawable is BitmapIconDrawable) {
                return drawable.bitmap
            } else if (drawable is BitmapDrawable) {
                val bitmap = drawable.bitmap
                if (bitmap != null) {
                    return bitmap
                }
            }

            var bitmap: Bitmap?
            if ((drawable.intrinsicWidth > 0) && (drawable.intrinsicHeight > 0)) {
                bitmap = Bitmap.createBitmap(drawable.intrinsicWidth, drawable.intrinsicHeight, Bitmap.Config.ARGB_8888)
            } else {
                bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)
            }
            if (bitmap != null) {
                val canvas = Canvas(bitmap)
                drawable.setBounds(0, 0, canvas.width, canvas.height)
                drawable.draw(canvas)
                return bitmap
            }
            return null
        }

        fun bitmapToPng(bitmap: Bitmap): ByteArray? {
            var buffer: ByteArray? = null
            try {
                // The initial capacity is the raw ARGB size, width times height times four bytes,
                // so the buffer rarely needs to grow.
                val stream = ByteArrayOutputStream(bitmap.width * bitmap.height * 4)
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream)
                stream.flush()
                stream.close()
                buffer = stream.toByteArray()
            } catch (e: IOException) {
                CrashReporter.report(e)
            }

            return buffer
        }

        /**
         * Returns null for a null buffer, for bytes that fail to decode and for any decoding
         * exception.
         */
        fun bitmapFromPng(buffer: ByteArray?): BitmapIconDrawable? {
            if (buffer == null) {
                return null
            }

            var bitmap: Bitmap?
            try {
                bitmap = BitmapFactory.decodeByteArray(buffer, 0, buffer.size, null)
            } catch (e: Exception) {
                bitmap = null
            }

            if (bitmap != null) {
                return BitmapIconDrawable(bitmap)
            }
            return null
        }
    }

    private val context = host.context
    private val packageManager = context.packageManager

    /**
     * Set once in init from iconSize and not recomputed here when the size preference changes.
     */
    var density: Int

    /**
     * Read from preferences on every access. iconSize is only computed from it at construction.
     */
    val iconSizeType: Int
        get() = host.preferences.getInt("dralalio.launcher.key.ICON_SIZE_TYPE", context.resources.getInteger(R.integer.default_icon_size_type))

    var iconSize = getIconSizePixels(iconSizeType)

    /**
     * An empty stored string counts as no icon pack.
     */
    val iconPackPackage: String?
        get() = host.preferences.getString("dralalio.launcher.key.ICON_PACK_PACKAGE", null)?.takeIf { it.isNotEmpty() }

    val useRoundIcons: Boolean
        get() = host.preferences.getBoolean("dralalio.launcher.key.USE_ROUND_ICONS", false)

    private var iconPackLoaded = false

    private var iconPack: IconPackProvider? = null

    private var cachedItems: List<IconCategory>?= null

    /**
     * Must stay below the iconSize initializer, because Kotlin runs initializers in declaration
     * order.
     */
    init {
        density = nearestDensity(iconSize)
    }

    private fun clearCachedItems() {
        cachedItems = null
    }

    /**
     * The flag is set before loading is attempted, so a failed or absent pack is cached as null
     * until savePackage clears the flag.
     */
    fun loadIconPack(): IconPackProvider? {
        if (!iconPackLoaded) {
            iconPackLoaded = true

            val packageName = iconPackPackage
            var pack: IconPackProvider?
            try {
                pack = if (packageName != null) {
                    IconPackManager.loadAppFilter(context, packageName)
                } else {
                    null
                }
            } catch (e: Exception) {
                pack = null
            }

            iconPack = pack
        }

        return iconPack
    }

    /**
     * Maps types 0 to 5 to their dimension resources. Any other type passes -1 to the resource
     * lookup.
     */
    fun getIconSizePixels(iconSizeType: Int): Int {
        var id: Int
        when (iconSizeType) {
            0 -> id = R.dimen.app_icon_size_1
            1 -> id = R.dimen.app_icon_size_2
            2 -> id = R.dimen.app_icon_size_3
            3 -> id = R.dimen.app_icon_size_4
            4 -> id = R.dimen.app_icon_size_5
            5 -> id = R.dimen.app_icon_size_6
            else -> id = -1
        }

        return context.resources.getDimensionPixelSize(id)
    }

    fun applyIconSize(view: View) {
        // For example, an iconSize of 48 gives 48 * 0.9167 = 44.0, so the view is 44 px.
        setViewSize(view, (iconSize * 0.9167).toInt())
    }

    /**
     * Accepts the same types 0 to 5 as getIconSizePixels and throws NotFoundException for any
     * other value.
     */
    fun getIconSizeTypeName(iconSizeType: Int): String {
        var stringId: Int
        when (iconSizeType) {
            0 -> stringId = R.string.icon_size_type_smallest
            1 -> stringId = R.string.icon_size_type_smaller
            2 -> stringId = R.string.icon_size_type_small
            3 -> stringId = R.string.icon_size_type_medium
            4 -> stringId = R.string.icon_size_type_large
            5 -> stringId = R.string.icon_size_type_larger
            else -> throw Resources.NotFoundException()
        }

        return context.getString(stringId)
    }

    /**
     * The view must already have layout params. Reassigning them makes the view request a new
     * layout.
     */
    fun setViewSize(view: View, size: Int = iconSize) {
        val params = view.layoutParams
        params.width = size
        params.height = size
        view.layoutParams = params
    }

    // Smallest screen density at which a 48dp icon is at least iconSize pixels, else 640
    fun nearestDensity(iconSize: Int): Int {
        val densities = intArrayOf(120, 160, 213, 240, 320, 480, 640)
        var density = 640
        // The loop runs from largest to smallest density and overwrites the result on every match,
        // so the last match is the smallest. For example, iconSize 96 ends at 320 (48*320/160 =
        // 96), and iconSize 200 matches nothing, leaving 640.
        for (i in 6 downTo 0) {
            val d = densities[i]
            val denSize = 48.0f * d / 160
            if (denSize >= iconSize) {
                density = d
            }
        }

        return density
    }

    /**
     * Source order is: defaultIcon, then the pack entry, then the manifest roundIcon when
     * useRoundIcons is set, then the system icon at the field density. A non-null defaultIcon
     * skips every lookup and decoration and goes straight to badging. Returns null only if every
     * source fails.
     */
    fun loadIcon(info: LauncherActivityInfo, iconPack: IconPackProvider?, iconDecorator: IconPack?, defaultIcon: Drawable?, useRoundIcons: Boolean): IconData? {
        val component = info.componentName
        var icon = defaultIcon
        var canDecorate = false
        if (icon == null) {
            if (iconPack != null) {
                icon = iconPack.loadDrawable(component)
                if (icon == null) {
                    // Only an app the pack has no entry for gets decorated by iconDecorator, so the
                    // pack's own drawings are never altered.
                    canDecorate = true
                }
            }
            if (icon == null && useRoundIcons) {
                icon = loadIconFromManifest(component)
            }
            if (icon == null) {
                try {
                    icon = info.getIcon(density)
                } catch (e: Resources.NotFoundException) {
                    CrashReporter.report(e)
                }

            }
            if (canDecorate && icon != null && iconDecorator != null) {
                icon = iconDecorator.decorate(icon)
            }
            if (icon == null) {
                return null
            }
        }

        return badgeIcon(icon, info.user)
    }

    /**
     * Fits the icon inside a square of R.dimen.app_icon_size while keeping its aspect ratio. For
     * example, with size 192 a 200x100 icon has scale 2, so its height is 96 and it is drawn with
     * bounds top 48 to bottom 144.
     */
    private fun drawIconBitmap(icon: Drawable, round: Boolean): Bitmap {
        var scale = 1.0f
        val iconHeight = icon.intrinsicHeight.toFloat()
        if (iconHeight > 0.0f) {
            scale = icon.intrinsicWidth.toFloat() / iconHeight
        }

        val size = context.resources.getDimensionPixelSize(R.dimen.app_icon_size)
        var width = size
        if (scale < 1.0f) {
            width = (width * scale).toInt()
        }

        var height = size
        if (scale > 1.0f) {
            height = (height / scale).toInt()
        }

        if (icon is PaintDrawable) {
            icon.setIntrinsicWidth(width)
            icon.setIntrinsicHeight(height)
        } else if (icon is BitmapDrawable) {
            val bitmap = icon.bitmap
            // A bitmap with density 0 is given the display density, so it is not scaled by a
            // mismatched density.
            if (bitmap != null && bitmap.density == 0) {
                icon.setTargetDensity(context.resources.displayMetrics)
            }
        }

        val thumb = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(thumb)

        var roundScale = 1.0f
        // When round is set, IconShape decides the shrink factor, and the canvas is scaled about
        // its center. The same center value works for both axes because the canvas is square.
        if (round) {
            val shape = IconShape.forSize(size)
            roundScale = shape.scaleFor(icon)
        }
        val centerW = (size / 2).toFloat()
        canvas.scale(roundScale, roundScale, centerW, centerW)

        if (scale == 1.0f) {
            icon.setBounds(0, 0, canvas.width, canvas.height)
        } else if (scale > 1.0f) {
            val scaleH = canvas.height / scale

            val top = ((canvas.height - scaleH) / 2).toInt()
            icon.setBounds(0, top, canvas.width, top + scaleH.toInt())
        } else if (scale < 1.0f) {
            val scaleW = canvas.width * scale

            val left = ((canvas.width - scaleW) / 2).toInt()
            icon.setBounds(left, 0, left + scaleW.toInt(), canvas.height)
        }

        icon.draw(canvas)
        return thumb
    }

    /**
     * allowBadge is only passed on as the round flag. Badging depends solely on whether handle is
     * the current user, and the unbadged thumb is kept if converting the badged drawable fails.
     */
    fun badgeIcon(icon: Drawable, handle: UserHandle, allowBadge: Boolean = true): IconData {
        var thumb = drawIconBitmap(icon, allowBadge)

        if (!userHelper.isCurrentUser(handle)) {
            // The wrapper reports the thumb's pixel size as its intrinsic size, so the badged
            // result stays the thumb's size.
            val badged = packageManager.getUserBadgedIcon(BitmapSizeDrawable(thumb), handle)
            val badgedThumb = drawableToBitmap(badged)
            if (badgedThumb != null) {
                thumb = badgedThumb
            }
        }

        return IconData(thumb)
    }

    // Reads the roundIcon of the matching activity from the app's manifest, else the application's
    private fun loadIconFromManifest(name: ComponentName): Drawable? {
        try {
            val packageName = name.packageName
            val resources = packageManager.getResourcesForApplication(packageName)
            val parser = resources.assets.openXmlResourceParser("AndroidManifest.xml")
            // The map is reused for each start tag and cleared after it.
            val attrs = HashMap<String, String>()
            var key: String? = null
            var result = parser.next()
            while (result != XmlPullParser.END_DOCUMENT) {
                if (parser.eventType == XmlPullParser.START_TAG) {
                    val tagName = parser.name
                    val attrCount = parser.attributeCount
                    for (i in 0..attrCount - 1) {
                        val attrName = parser.getAttributeName(i)
                        val attrValue = parser.getAttributeValue(i)
                        attrs.put(attrName, attrValue)
                    }
                    // Tags without an icon attribute are ignored even if they have a roundIcon.
                    // The application's roundIcon is only a fallback, and a matching activity or
                    // alias overwrites it and stops parsing.
                    if (attrs.containsKey("icon")) {
                        if (tagName == "application") {
                            key = attrs["roundIcon"]
                        } else if (tagName == "activity" || tagName == "activity-alias") {
                            if (attrs.containsKey("name")) {
                                // className is compared exactly against the name attribute as it
                                // is stored in the manifest.
                                if (attrs["name"] == name.className) {
                                    key = attrs["roundIcon"]
                                    break
                                }
                            }
                        }
                    }
                    attrs.clear()
                }

                result = parser.next()
            }
            parser.close()
            if (key != null) {
                // Compiled manifests store references as "@" followed by the decimal id, so "@123"
                // gives id 123. Any parse, lookup or XML error falls through to return null.
                val id = Integer.parseInt(key.substring(1))
                return resources.getDrawableForDensity(id, density, null)
            }
        } catch (e: PackageManager.NameNotFoundException) {

        } catch (e: Resources.NotFoundException) {

        } catch (e: IOException) {

        } catch (e: XmlPullParserException) {

        } catch (e: NumberFormatException) {

        } catch (e: IndexOutOfBoundsException) {

        }

        return null
    }

    fun loadShortcutIcon(resource: Intent.ShortcutIconResource, density: Int): Drawable? {
        try {
            val resources = packageManager.getResourcesForApplication(resource.packageName) ?: return null

            // resourceName must be the full "package:type/name" form, because no default type or
            // package is given. An unknown name yields 0, the drawable lookup then throws, and the
            // catch returns null.
            val id = resources.getIdentifier(resource.resourceName, null, null)
            return resources.getDrawableForDensity(id, density, null)
        } catch (e: Exception) {

        }

        return null
    }

    /**
     * Reports the bitmap's pixel size as its intrinsic size, regardless of the bitmap's density.
     */
    private class BitmapSizeDrawable(bitmap: Bitmap) : BitmapDrawable(null as Resources?, bitmap) {

        override fun getIntrinsicHeight(): Int {
            return bitmap.height
        }

        override fun getIntrinsicWidth(): Int {
            return bitmap.width
        }
    }

    /**
     * The cached categories apply only to the currently selected pack. For any other package, the
     * getter returns null and the setter ignores the items.
     */
    fun getCachedItems(analyzer: IconPack): List<IconCategory>? {
        if (iconPackPackage == analyzer.packageName) {
            return cachedItems
        }
        return null
    }

    fun setCachedItems(analyzer: IconPack, items: List<IconCategory>) {
        if (iconPackPackage == analyzer.packageName) {
            cachedItems = items
        }
    }

    /**
     * Equality and hash use only iconSizeType, so isDefault does not affect matching. toString
     * resolves the name through the host's iconLoader.
     */
    class IconSizeOption(private val host: LauncherComponent, val iconSizeType: Int) {
        var isDefault = false

        override fun equals(other: Any?): Boolean {
            return this === other || other is IconSizeOption && iconSizeType == other.iconSizeType
        }

        override fun hashCode(): Int {
            return iconSizeType
        }

        override fun toString(): String {
            val name = host.iconLoader.getIconSizeTypeName(iconSizeType)
            if (isDefault) {
                return host.context.getString(R.string.icon_size_type_default_string, name)
            } else {
                return name
            }
        }
    }

    fun savePackage(launcher: LauncherComponent, packageName: String, packageLabel: String) {
        // The steps run in this order: clear the loaded flag, write the preferences, clear the
        // category cache, then reinitialize items. SharedPreferences.apply updates memory at once,
        // so reloads triggered by the reinitializer already see the new package.
        iconPackLoaded = false

        launcher.preferences.edit()
                .putString("dralalio.launcher.key.ICON_PACK_PACKAGE", packageName)
                .putString("dralalio.launcher.key.ICON_PACK_LABEL", packageLabel)
                .apply()

        clearCachedItems()
        LauncherItemReinitializer(launcher, 2)
    }
}
