package unnamed

import android.graphics.drawable.Drawable
import dralalio.launcher.icon.IconPack

/**
 * What an icon-pack picker offers the rows it shows: the pack, a drawable cache and the choice.
 */
interface IconPickerCallback {
    /** Sets [drawable] as the custom icon of the item being edited. */
    fun setIcon(drawable: Drawable)

    /**
     * The cached drawable for the resource id, or null when not cached.
     */
    fun getDrawable(id: Int): Drawable?

    fun cacheDrawable(id: Int, drawable: Drawable)

    /**
     * The pack drawables are loaded from when the cache has none.
     */
    fun getIconPack(): IconPack
}
