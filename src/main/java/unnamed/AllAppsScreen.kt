/*
 * Builds the list of every stored item for this launcher screen and keeps its header and search
 * icon up to date. updateHSIListAndScrollbarAsync sorts the items on a background dispatcher,
 * places them between a leading row, the header and four menu actions, then submits both the rows
 * and the scrollbar sections. The header holder lives in headerRef, so onDataChanged can replace
 * it both for the next rebuild and in the list already shown. The "key_toolbar" preference sets
 * showToolbar and searchIcon, and toggleToolbar flips both and saves the new value.
 */
package unnamed

import dralalio.launcher.R
import dralalio.launcher.core.LauncherComponent
import dralalio.launcher.scrollbar.RowItem
import dralalio.launcher.scrollbar.ScrollbarAdapter
import dralalio.launcher.util.FavoritesLayoutMetrics
import dralalio.launcher.util.IconHolder
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class AllAppsScreen(
    c: LauncherComponent,
    listener: ItemChangeListener
) : LauncherScreen(c, 1, arrayOf(9), listener) {

    /**
     * The adapter starts with a RowItem(1), then the current header holder, then one tile per
     * sorted item, then four menu actions in the fixed order 5, 1, 2, 4, so the header always sits
     * at position 0 after the leading row.
     */
    override suspend fun updateHSIListAndScrollbarAsync() {
        // The list is built off the main thread and handed over afterwards.
        val rows = withContext(Dispatchers.Default) {
            // The item count is passed to the adapter before any row is added to it.
            val items = launcher.repository.getItemStore().getAll().sortedWith(ItemInfo.sortComparator(launcher))
            val scrollbarAdapter = ScrollbarAdapter(launcher, items.size)

            scrollbarAdapter.add(RowItem(1))
            // The header is read atomically here, so a concurrent onDataChanged yields either the
            // old holder or the new one, never a partial value.
            scrollbarAdapter.add(headerRef.get())

            items.forEach { item ->
                var tile: AdapterItem = ScrollbarTile(launcher, 0, item)

                if (item is CachedDevice) {
                    // Only CachedDevice tiles are routed through the swipe handler, and whatever
                    // it returns replaces the plain tile in the list.
                    tile = launcher.swipeHandler.add(tile)
                }

                scrollbarAdapter.add(tile)
            }

            scrollbarAdapter.add(MenuActionItem(launcher, 5))
            scrollbarAdapter.add(MenuActionItem(launcher, 1))
            scrollbarAdapter.add(MenuActionItem(launcher, 2))
            scrollbarAdapter.add(MenuActionItem(launcher, 4))

            scrollbarAdapter
        }

        // These calls run after withContext returns, back on the caller's dispatcher, with the
        // rows first and the sections second.
        submitItems(rows.items)
        submitScrollbarSections(rows.sections)
    }

    override fun onDataChanged(metrics: FavoritesLayoutMetrics) {
        val holder = ObjectHolder(
            launcher,
            metrics.preferences
        )
        headerRef.set(holder)

        // Before the first submission the list is empty, so the new holder is only stored and is
        // picked up by the next rebuild.
        if (items.isNotEmpty()) {
            items[0] = holder
            if (screenManager.isActive(this)) {
                // When the screen is inactive, the list slot is still replaced but no change
                // notification is sent.
                screenManager.notifyItemChanged(0)
            }
        }
    }

    private val headerRef: AtomicReference<AdapterItem> = AtomicReference(
        ObjectHolder(
            c,
            c.favoritesLayoutMetrics.preferences
        )
    )

    /**
     * This is non-null only while the toolbar preference is false. For example, an unset key gives
     * false, so the search icon is created.
     */
    private var searchIcon: IconHolder? = if (!c.preferences.getBoolean("key_toolbar", false)) {
        IconHolder(context, R.drawable.ic_outline_search_24dp)
    } else null

    override fun onResume() {
        super.onResume()

        // The layout is invalidated on every resume.
        launcher.layoutManager.invalidate()
    }

    override fun getSearchIcon(): IconHolder? {
        return searchIcon
    }

    override fun onBackPressed(): Boolean {
        // The layout is invalidated and true is returned, whatever the screen's state.
        launcher.layoutManager.invalidate()

        return true
    }

    /**
     * This reads the same key and default as searchIcon, so the two start out consistent with each
     * other.
     */
    private var showToolbar = c.preferences.getBoolean("key_toolbar", false)

    /**
     * Runs after the property initializers above it, so headerRef, searchIcon and showToolbar are
     * already set when initScreen runs.
     */
    init {
        initScreen()
        launcher.dataSource.addListener(this)
    }

    fun toggleToolbar() {
        // Starting from false, this sets true, clears the icon and saves true. A second call
        // restores the icon and saves false.
        showToolbar = !showToolbar
        setSearchIcon(
            if (!showToolbar) IconHolder(context, R.drawable.ic_outline_search_24dp) else null
        )

        launcher.preferences.edit()
            .putBoolean("key_toolbar", showToolbar)
            .apply()
    }

    fun setSearchIcon(icon: IconHolder?) {
        searchIcon = icon
    }

    override val sectionHeaderEnabled: Boolean
        get() = false

    override val scrollbarEnabled: Boolean
        get() = true
}
