package unnamed

import android.graphics.drawable.Drawable
import android.util.LruCache
import dralalio.launcher.core.LauncherComponent
import dralalio.launcher.icon.IconCategory
import dralalio.launcher.icon.IconPack
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The page (mode 11) that shows every icon of [iconPack] to pick one for [item]. Focusing the
 * search opens the icon search (mode 12) over the same categories.
 */
class IconPickerPage(
    launcher: LauncherComponent,
    private val iconPack: IconPack,
    private val item: ItemInfo
) : HomeScreenMode(launcher, 11), IconPickerCallback {

    /**
     * At most 100 drawables; the least recently used are dropped and later reloaded from the pack.
     */
    private val drawableCache = LruCache<Int, Drawable>(100)

    /** The pack's categories; the icon loader keeps those of the selected pack. */
    val categories: List<IconCategory> by lazy {
        // Loaded at most once per page and stored in the loader, so later pickers reuse it.
        launcher.iconLoader.getCachedItems(iconPack)
            ?: iconPack.loadCategories().also { launcher.iconLoader.setCachedItems(iconPack, it) }
    }

    override suspend fun updateHSIListAndScrollbarAsync() {
        // Built off the main thread; the first read of categories may load the pack here.
        val rows = withContext(Dispatchers.Default) {
            // The first category ("All") holds every icon of the pack.
            (categories.firstOrNull()?.items ?: emptyList()).map { IconMatch(launcher, this@IconPickerPage, it) }
        }
        setItems(rows)
    }

    override fun isSearchable() = true

    fun onSearchFocused() {
        // Passes the categories already loaded, so the search does not read the pack again.
        launcher.screenStack.push(IconSearchPicker(launcher, iconPack, item, categories, this), true)
    }

    override fun setIcon(drawable: Drawable) {
        launcher.iconProvider.setCustomIcon(item, drawable)
    }

    override fun getDrawable(id: Int): Drawable? = drawableCache.get(id)

    override fun cacheDrawable(id: Int, drawable: Drawable) {
        drawableCache.put(id, drawable)
    }

    override fun getIconPack() = iconPack
}
