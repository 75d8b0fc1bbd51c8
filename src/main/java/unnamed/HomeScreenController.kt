/*
 * Owns the tile adapter of the home list and the current screen mode, and routes launcher actions
 * to them. All public mode switches go through enterMode, which respects a lock flag and refuses
 * to re-enter the mode id already shown. switchScreenMode then exits the old mode, saves the new
 * mode id to preferences and enters the new mode. initScreens must run before setPages, reset,
 * refresh or any entry into the home screen, because homeScreen and allAppsScreen are lateinit.
 * Most other methods forward adapter notifications or apply a per-mode rule: mode 6 allows
 * reordering and saving the pinned order.
 */
package unnamed

import dralalio.launcher.core.LauncherComponent
import dralalio.launcher.notification.ExpandableNotificationRow
import dralalio.launcher.util.PackageUserKey
import dralalio.launcher.util.PreferenceUtils

class HomeScreenController(private val launcher: LauncherComponent) {

    /**
     * The same adapter is handed to HomeScreen in initScreens, and every notify call in this class
     * targets it.
     */
    val items = TileAdapter(launcher)
    /** The home list mode, with its clock card. */
    lateinit var homeScreen: HomeScreen
        private set
    lateinit var allAppsScreen: AllAppsScreen
        private set

    /**
     * Starts as a separate HomeScreenState rather than homeScreen, so isHomeScreenActive stays
     * false until the home screen is actually entered.
     */
    var screenMode: HomeScreenMode = HomeScreenState(launcher)
        private set

    val itemTouchCallback: androidx.recyclerview.widget.ItemTouchHelper.SimpleCallback = HomeGridAdapter(0, 0, items)

    /**
     * While true, enterMode refuses every switch unless skipLock is passed.
     */
    private var locked = false

    fun setPages(keys: List<PackageUserKey>) {
        homeScreen.setPages(keys)
        allAppsScreen.setPages(keys)
    }

    private fun switchScreenMode(mode: HomeScreenMode) {
        // The old mode exits, and cleans up if it is persistent, before the field changes, so
        // these calls still reach the outgoing mode.
        screenMode.exit()
        if (screenMode.isPersistent()) {
            screenMode.cleanup()
        }
        this.screenMode = mode
        // Runs after the assignment, so the id saved is that of the new mode; a persistent mode
        // then restores its state before onEntered runs.
        persistScreenState()
        if (mode.isPersistent()) {
            mode.restoreState()
        }
        screenMode.onEntered()
    }

    /**
     * Walks the tiles in adapter order and keeps the info of each visible app shortcut once. A
     * duplicate keeps its first position, so the result follows the order shown. The pinned count
     * is only a capacity hint.
     */
    private fun collectAppItems(): List<ItemInfo> {
        val pref = launcher.repository

        val favApps = ArrayList<ItemInfo>(pref.pinnedItems.size)
        for (item in items.tiles) {
            if (item is AppShortcutItem) {
                val info = item.itemInfo
                if (pref.isVisible(info) && info !in favApps) {
                    favApps.add(info)
                }
            }
        }

        return favApps
    }

    fun persistScreenState() {
        PreferenceUtils.saveHomeScreenMode(launcher.context, screenMode.modeId)
    }

    /**
     * Replaces the adapter's tiles with the saved items of the current mode.
     */
    fun restoreItems() {
        items.setTiles(screenMode.savedItems)
    }

    fun isModeActive(): Boolean = screenMode.isActive()

    fun onBackPressed(): Boolean = screenMode.onBackPressed()

    fun initScreens() {
        // homeScreen is assigned first because AllAppsScreen is built on top of it.
        homeScreen = HomeScreen(launcher, items)
        allAppsScreen = AllAppsScreen(launcher, homeScreen)
    }

    /**
     * Refuses a move onto the same index, and rejects the move when the tile at the target index
     * is not editable in the current mode. Only mode 6 delegates to EditHomeScreen.moveItem and
     * returns its result. For example, in mode 0 a move onto a visible shortcut still returns
     * false. A toIndex outside the tile list throws.
     */
    fun canMoveItem(fromIndex: Int, toIndex: Int): Boolean {
        if (fromIndex == toIndex) return false
        val item = items.tiles[toIndex]
        if (!isEditable(item)) return false
        return when (screenMode.modeId) {
            // The mode holding id 6 must be an EditHomeScreen, or this cast throws.
            6 -> {
                (screenMode as EditHomeScreen).moveItem(fromIndex, toIndex)
            }
            else -> false
        }
    }

    /**
     * Compares by identity, so only the homeScreen instance counts, not the initial
     * HomeScreenState.
     */
    fun isHomeScreenActive(): Boolean = screenMode === homeScreen

    /**
     * Uses equals, whereas isHomeScreenActive and isActive compare identity.
     */
    fun isSameMode(mode: HomeScreenMode): Boolean = screenMode == mode

    /**
     * Passes skipLock, so this switches even when locked or already in the same mode, re-running
     * exit and entry on the home screen.
     */
    fun reenterHomeScreen(): Boolean = enterMode(homeScreen, true)

    fun cancelDrag() {
        screenMode.cancelDrag()
    }

    /**
     * Each of these builds a new mode object. Because enterMode compares mode ids, calling one
     * while that id is shown discards the new object and returns false.
     */
    fun enterHiddenAppsMode(): Boolean = enterMode(ClearAction(launcher))

    fun enterAlternateMode(): Boolean = enterMode(AlternateScreenMode(launcher))

    fun enterHomeScreen(): Boolean = enterMode(homeScreen)

    fun enterEditHomeScreen(): Boolean = enterMode(EditHomeScreen(launcher))

    fun notifySavedItemsChanged() {
        // The range is sized by the mode's saved items, not by the adapter's item count.
        items.notifyItemRangeChanged(0, screenMode.savedItems.size)
    }

    fun savePinnedOrder() {
        // Only in mode 6 is the visible shortcut order written back as the pinned order.
        if (screenMode.modeId == 6) {
            launcher.repository.setPinnedOrder(collectAppItems())
        }
    }

    fun finishEditing() {
        screenMode.resume()
    }

    // Switches only when not locked and the mode differs, unless skipLock is set.
    fun enterMode(mode: HomeScreenMode, skipLock: Boolean = false): Boolean {
        // For example, unlocked with current id 0 and target id 6, it switches and returns true.
        // When locked, or when both ids are 6, it returns false unless skipLock is set.
        if (skipLock || (!locked && screenMode.modeId != mode.modeId)) {
            switchScreenMode(mode)
            return true
        }
        return false
    }

    fun setLocked(value: Boolean) {
        this.locked = value
    }

    fun markNotificationItems(ownerId: Long) {
        // Each notification row whose owner matches ownerId is notified on its own, with payload 3
        // instead of a plain change.
        items.tiles.forEachIndexed { i, item ->
            if (item is ExpandableNotificationRow && item.getOwner().matchesId(ownerId)) {
                items.notifyItemChanged(i, 3)
            }
        }
    }

    /**
     * Keeps the item of each tile whose toolbar is shown, once each, in first-seen order.
     */
    fun collectActionableItems(): List<ItemInfo> {
        val infoList = mutableListOf<ItemInfo>()
        for (item in items.tiles) {
            if (item is ToolbarController && item.isToolbarShown()) {
                if (item.item !in infoList) {
                    infoList.add(item.item)
                }
            }
        }
        return infoList
    }

    fun cancelDragItems() {
        screenMode.reset()
    }

    fun isEditable(item: Tile): Boolean {
        // In mode 0 only visible app shortcuts are editable. In mode 6 only DragHandleTutorial
        // tiles are editable, which limits canMoveItem's targets. Every other mode allows nothing.
        return when (screenMode.modeId) {
            0 -> {
                item is AppShortcutItem && launcher.repository.isVisible(item.itemInfo)
            }
            6 -> {
                item is DragHandleTutorial
            }
            else -> false
        }
    }

    /**
     * Deselects every MovableItem tile whose item equals selectedItem's item, including
     * selectedItem when it is in the list, and notifies each with payload 1.
     */
    fun onItemSelected(selectedItem: MovableItem) {
        val item = selectedItem.item
        items.tiles.forEachIndexed { position, tile ->
            if (tile is MovableItem) {
                if (tile.item == item) {
                    tile.deselect()
                    items.notifyItemChanged(position, 1)
                }
            }
        }
    }

    fun openFirstItem() {
        // Opens whichever comes first, an app shortcut or a page view, and then stops; other tiles
        // are passed over, and an empty list does nothing.
        for (item in items.tiles) {
            if (item is AppShortcutItem) {
                item.itemInfo.open(launcher, null, item, null)
                return
            } else if (item is ScreenPageView) {
                item.openPage(null)
                break
            }
        }
    }

    fun setItems(list: List<Tile>) {
        items.submitTiles(list)
    }

    fun notifyItemsChanged(filtered: List<Tile>) {
        items.fillEmptyList(filtered)
    }

    fun notifyItemMoved(srcPosition: Int, dstPosition: Int) {
        items.notifyItemMoved(srcPosition, dstPosition)
    }

    fun removeAndMoveItem(position: Int, toPosition: Int) {
        // The removal is announced before the move, both from the same position.
        items.notifyItemRemoved(position)
        items.notifyItemMoved(position, toPosition)
    }

    fun notifyItemRemoved(position: Int) {
        items.notifyItemRemoved(position)
    }

    fun updateItemRange(positionStart: Int, itemCount: Int) {
        items.notifyItemRangeChanged(positionStart, itemCount)
    }

    fun clearItems() {
        items.clear()
    }

    val modeId: Int get() = screenMode.modeId

    val currentMode: HomeScreenMode get() = screenMode

    /** The id of the mode shown: 0 home, 1 all apps, 5 search... */
    val currentPage: Int get() = screenMode.modeId

    /** When home was last pressed. */
    var lastPressTime: Long = 0
        private set

    /**
     * Public setter, since the property's own setter is private.
     */
    fun setLastPressTime(time: Long) {
        lastPressTime = time
    }

    fun iconLoader() = launcher.iconLoader

    fun isActive(mode: HomeScreenMode): Boolean = screenMode === mode

    fun notifyItemChanged(position: Int) {
        items.notifyItemChanged(position)
    }

    /** Back to the home list; when it is already shown, its rows are rebuilt. */
    fun reset() {
        // enterMode also fails while locked, so in that case the home rows are rebuilt while
        // another mode stays shown.
        if (!enterMode(homeScreen)) homeScreen.reset()
    }

    fun openSearch(): Boolean = enterMode(SearchScreen(launcher))

    /**
     * Id 5 is the mode id that SearchScreen reports, as opened by openSearch.
     */
    fun isInSearch(): Boolean = screenMode.modeId == 5

    /**
     * Both this and showScreen are plain enterMode calls without skipLock.
     */
    fun enterScreen(mode: HomeScreenMode): Boolean = enterMode(mode)

    fun showScreen(mode: HomeScreenMode): Boolean = enterMode(mode)

    /** Rebinds every shown row. */
    fun invalidate() {
        // Unlike notifySavedItemsChanged, this covers the adapter's full item count.
        items.notifyItemRangeChanged(0, items.itemCount)
    }

    /**
     * Runs the action once the home screen shows again (settings queue theirs before closing).
     */
    fun runWhenShown(action: Runnable) = launcher.dialogQueue.enqueue(action)

    /** Rebuilds the home rows, for example after the favorites changed. */
    fun refresh() {
        homeScreen.initScreen()
    }

    /** Rebuilds the rows of the mode shown, after a setting changed. */
    fun notifyChanged() {
        screenMode.initScreen()
    }

    /** How far the home list is scrolled, in pixels. */
    fun scrollOffset(): Int = items.recyclerView?.computeVerticalScrollOffset() ?: 0
}
