/*
 * A home screen mode for searching an icon pack: search stores the query and starts an
 * IconSearchTask, and onSearchResult, while the mode is active, replaces the shown matches and
 * refreshes the screen. setIcon makes the chosen drawable the item's custom icon and dismisses the
 * keyboard. Drawables are kept in a 100-entry LRU cache keyed by id.
 */
package unnamed

import android.graphics.drawable.Drawable
import android.text.TextUtils
import android.util.LruCache
import dralalio.launcher.core.LauncherComponent
import dralalio.launcher.icon.IconPack
import dralalio.launcher.icon.IconCategory

class IconSearchPicker(
    component: LauncherComponent,
    private val iconPack: IconPack,
    private val item: ItemInfo,
    private val iconList: List<IconCategory>,
    listener: ItemChangeListener
) : HomeScreenMode(component, 12, emptyArray<Int>(), listener), IconPickerCallback {
    private var query: String? = null
    /**
     * Query of the last accepted result; passed with the current matches to the next search task
     * and cleared on detach.
     */
    private var lastResult: String? = null
    private var matches: List<IconMatch> = ArrayList<IconMatch>()
    private val helper = LabelNormalizer(component)
    private val drawableCache = LruCache<Int, Drawable>(100)
    private val searchable = true

    override val queryText: CharSequence
        get() = query ?: ""

    override fun isSearchable() = searchable

    override fun setIcon(drawable: Drawable) {
        launcher.iconProvider.setCustomIcon(item, drawable)
        launcher.homeKeyController.dismissKeyboard()
    }

    override fun getDrawable(id: Int): Drawable? {
        return drawableCache.get(id)
    }

    fun onSearchResult(result: IconSearchTask.Result) {
        // Ignore results that arrive after this picker is no longer the active mode.
        if (!isActive()) return
        lastResult = result.query
        matches = result.matches
        setItems(ArrayList(matches))
        screenManager.refresh()
    }

    override fun cacheDrawable(id: Int, drawable: Drawable) {
        drawableCache.put(id, drawable)
    }

    override fun onAttached() {
        super.onAttached()
        // Attaching opens search and records use of the custom icon search. Detaching closes
        // search again.
        launcher.uiState.setSearchOpen(true)
        launcher.analytics.track("custom_icon_search")
    }

    override fun onDetached() {
        super.onDetached()
        launcher.uiState.setSearchOpen(false)
        // Clears the query and last result, but matches keep their last value.
        query = null
        lastResult = null
    }

    /**
     * True for both a null and an empty query.
     */
    fun isQueryEmpty(): Boolean = TextUtils.isEmpty(query)

    override fun getIconPack() = iconPack

    override fun onItemsChanged(items: List<ItemInfo>, added: List<ItemInfo>, removed: List<ItemInfo>) {}

    fun search(text: String) {
        query = text
        // The task is created and not kept; the previous matches and lastResult go to it along
        // with the new text.
        IconSearchTask(launcher, this, iconList, matches, lastResult, text, helper)
    }
}
