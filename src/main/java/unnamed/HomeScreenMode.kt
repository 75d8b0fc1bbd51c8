package unnamed

import android.content.Context
import dralalio.launcher.core.LauncherComponent
import dralalio.launcher.scrollbar.ScrollbarAdapter
import dralalio.launcher.util.FavoritesLayoutMetrics
import dralalio.launcher.util.IconHolder
import dralalio.launcher.util.PackageUserKey
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * One mode of the home list (home, all apps, search, edit, select...). The mode builds its rows
 * in [updateHSIListAndScrollbarAsync] and hands them to the list while it is the active mode.
 * [modeId] identifies the mode (0 home, 1 all apps, 5 search, 6 edit home screen...).
 */
abstract class HomeScreenMode(
    val launcher: LauncherComponent,
    val modeId: Int,
    private val toolbarActions: Array<Int>,
    private val listener: ItemChangeListener? = null
) : ItemChangeListener {

    /**
     * No toolbar actions and no listener.
     */
    constructor(launcher: LauncherComponent, modeId: Int) : this(launcher, modeId, emptyArray())

    val context: Context get() = launcher.appContext
    /**
     * Shared by every mode; only the active mode should push rows to it.
     */
    val screenManager: HomeScreenController get() = launcher.layoutManager

    /** The rows of this mode, in list order. */
    @get:JvmName("getRowList") @set:JvmName("setRowList")
    var items: MutableList<AdapterItem> = ArrayList()
        /**
         * Replaced only through setItems, which copies the given list.
         */
        private set

    /**
     * The same list as items, typed as tiles; not a copy.
     */
    val savedItems: List<Tile> get() = items

    private var loadJob: Job? = null

    open val queryText: CharSequence get() = ""
    open val sectionHeaderEnabled: Boolean get() = true
    open val scrollbarEnabled: Boolean get() = false
    open val hasCallbacks: Boolean get() = false
    open val favoritesState: PaletteColor? get() = null

    /** Builds the rows of this mode; runs on the component's scope. */
    open suspend fun updateHSIListAndScrollbarAsync() {}

    /** Starts building the rows. */
    fun initScreen() {
        onInit()
        // Cancelled first so only the newest load is meant to finish; cancellation takes effect at
        // the old load's next suspension.
        loadJob?.cancel()
        // Main dispatcher, since setItems touches the shown list.
        loadJob = launcher.launch(Dispatchers.Main) { updateHSIListAndScrollbarAsync() }
    }

    open fun onInit() {}

    fun isActive(): Boolean = screenManager.isActive(this)

    open fun isPersistent(): Boolean = false
    open fun isSearchable(): Boolean = false
    open fun isDismissible(): Boolean = true
    open fun shouldNotify(): Boolean = true

    /** Called when the controller switches to this mode. */
    open fun onEntered() {
        // The attach hooks run before the rows are built.
        onAttach()
        onAttached()
        initScreen()
    }

    /** Called when the controller switches away from this mode. */
    open fun exit() {
        // Stops a load in progress so an exited mode does not keep building rows.
        loadJob?.cancel()
        onDetached()
    }

    open fun onAttach() {}
    open fun onAttached() {}
    open fun onDetached() {}
    open fun onResume() {}
    open fun cleanup() {}

    open fun restoreState() {
        screenManager.restoreItems()
    }

    open fun onBackPressed(): Boolean = false
    open fun cancelDrag() {}

    /** Leaves a temporary state (drag, selection) and rebuilds the rows. */
    open fun resume() {
        initScreen()
    }

    open fun reset() {
        initScreen()
    }

    open fun onDataChanged(metrics: FavoritesLayoutMetrics) {}

    override fun onItemsChanged(items: List<ItemInfo>, added: List<ItemInfo>, removed: List<ItemInfo>) {
        // An inactive mode ignores changes; entering it builds the rows again.
        if (isActive()) initScreen()
    }

    open fun getTitle(): CharSequence? = null
    open fun getSubtitle(): CharSequence? = null
    open fun getSummary(): CharSequence? = null
    open fun getIcon(): IconHolder? = null
    open fun getSearchIcon(): IconHolder? = null
    open fun onDetailsClick() {}

    fun title(): CharSequence? = getTitle()
    fun palette(): PaletteColor? = favoritesState
    fun fabItem(): IconHolder? = getIcon()
    fun isFabShown(): Boolean = getIcon() != null
    open fun isFabEnabled(): Boolean = true

    /** Replaces the rows and shows them when this mode is the active one. */
    fun setItems(list: List<AdapterItem>) {
        // Copied, so later changes to the caller's list do not reach the rows.
        items = ArrayList(list)
        // The controller gets this mode's own list, not a copy.
        if (isActive()) screenManager.setItems(items)
    }

    fun submitItems(list: List<AdapterItem>) {
        setItems(list)
    }

    /** The scrollbar sections of this mode's rows, shown again when the mode becomes current. */
    var sectionList: List<ScrollbarAdapter.Section> = emptyList()
        private set

    fun submitScrollbarSections(sections: List<ScrollbarAdapter.Section>) {
        sectionList = sections
        // postValue lets this run off the main thread; sections are kept even when inactive, to be
        // shown later.
        if (isActive()) launcher.scrollBar.sections.postValue(sections)
    }

    fun setSections(sections: List<ScrollbarAdapter.Section>) {
        submitScrollbarSections(sections)
    }

    /** Takes the rows a [ScrollbarAdapter] collected. */
    fun setAdapter(rows: List<AdapterItem>) {
        setItems(rows)
    }

    fun setRows(sections: List<ScrollbarAdapter.Section>) {
        submitScrollbarSections(sections)
    }

    /** Page marks for the scrollbar: sections, or the package keys a mode marks its rows by. */
    open fun setPages(pages: List<*>) {
        // Any package key makes the list count as keys; otherwise only its Section entries are
        // kept, and an empty list clears the sections.
        if (pages.none { it is PackageUserKey }) submitScrollbarSections(pages.filterIsInstance<ScrollbarAdapter.Section>())
        // Package keys: the app rows of these packages are bound again (their notification marks changed).
        else if (isActive()) items.forEachIndexed { i, row ->
            if (row is AppShortcutItem && row.itemInfo.packageUser in pages) screenManager.notifyItemChanged(i)
        }
    }

    /** Row the list should start at; the home list keeps its own scroll position by default. */
    open fun setScrollIndex(index: Int) {}
}
