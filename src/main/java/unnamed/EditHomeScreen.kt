/*
 * Builds and maintains the home edit screen's row list: clock, menu and widget rows, then sections
 * for favorites, suggestions, blocked items, hidden items gated by an entitlement check, and
 * closing menu rows. buildItems reads the repository's favorites, suggestions, blocked and hidden
 * lists and hands the finished list to setItems in one step. While started, the screen is
 * registered with the repository's widget holder, and each onItemsUpdated callback only refreshes
 * the scroll bar. updateClockItem and moveItem edit, in place, the list that buildItems last set.
 */
package unnamed

import dralalio.launcher.R
import dralalio.launcher.core.LauncherComponent
import dralalio.launcher.scrollbar.RowItem
import dralalio.launcher.util.IconHolder
import dralalio.launcher.util.IdGenerator
import java.util.Collections

internal class EditHomeScreen(launcher: LauncherComponent) : EditModeScreen(
    launcher, 6, arrayOf(4, 6, 7, 1)
), EditModeDelegate {

    override fun getTitle(): CharSequence = context.getText(R.string.edit_favorites_title)

    private val doneIcon = IconHolder(context, R.drawable.ic_done_white_24dp)
    /**
     * These category rows are created once with the screen and reused by every buildItems call
     * rather than rebuilt.
     */
    private val favoritesCategory: RowItem = RowItem.create(
        7,
        context.resources.getString(R.string.category_favorites)
    )
    private val suggestionsCategory: RowItem = RowItem.create(
        8,
        context.resources.getString(R.string.category_suggestions)
    )
    private val blockedSuggestionsCategory: RowItem = RowItem.create(
        9,
        context.resources.getString(R.string.category_blocked_suggestions)
    )
    private val musicCategory: RowItem = RowItem.create(
        11,
        context.resources.getString(R.string.category_music_v2)
    )

    init {
        // Registered at construction and again in onStart, since onStop unregisters it.
        launcher.repository.widgetHolder.register(this)
    }

    override fun onStop() {
        super.onStop()
        launcher.repository.widgetHolder.unregister(this)
    }

    override fun onStart() {
        super.onStart()
        launcher.repository.widgetHolder.register(this)
        launcher.layoutManager.iconLoader()
    }

    override fun onItemsUpdated(
        count: Int, oldItem: TileItem,
        newItem: TileItem
    ) {
        // The count and both items are ignored; any update just redraws the scroll bar.
        refreshScrollBar()
    }

    override fun getIcon(): IconHolder? = doneIcon

    fun updateClockItem() {
        // The clock row is index 0, or index 2 when it is swapped with the widget; a list without
        // it means buildItems has not run yet, so there is nothing to replace.
        val index = items.indexOfFirst { it is ClockDateWeatherItem }
        if (index >= 0) {
            items[index] = ClockDateWeatherItem(launcher, false, 0)
            // The same index is selected again only when the move helper already holds this
            // screen, so the replaced row stays selected.
            if (moveHelper.contains(this)) moveHelper.selectIndex(index)
        }
    }

    override fun buildItems(): Boolean {
        val favorites = launcher.repository.favorites.items
        // Any suggestion that is also a favorite is dropped, so favorites [A, B] and suggestions
        // [B, C] leave only C.
        val suggestions = launcher.repository.suggestions.items.minus(favorites)
        val blocked: List<TileItem> = launcher.repository.blockedItems.items
        val hidden: List<TileItem> = launcher.repository.hiddenItems.items
        val newItems = ArrayList<AdapterItem>(favorites.size + 1)

        newItems.add(ClockDateWeatherItem(launcher, false, 0))
        newItems.add(MenuActionItem(launcher, 6))
        newItems.add(
            launcher.repository.widgetHolder.widgetItem?.let { WidgetAdapterItem(launcher, it as WidgetTile) }
                ?: EmptyWidgetItem(launcher)
        )
        // With the swap on, the widget (or its empty placeholder) goes to index 0 and the clock to
        // index 2; updateClockItem finds the clock wherever it is.
        if (launcher.preferences.getBoolean("dralalio.launcher.key.SWAP_CLOCK_WITH_WIDGET", false)) {
            // Exactly three rows exist here, so lastIndex is 2, and the menu row stays at index 1.
            val lastIndex = newItems.lastIndex
            Collections.swap(newItems, 0, lastIndex)
        }
        newItems.add(HeaderViewItem(launcher, favoritesCategory))
        // The favorites header is always added; the divider and one row per favorite follow only
        // when there is at least one favorite.
        if (!favorites.isEmpty()) {
            newItems.add(DividerItem(launcher, 2))
            for (item in favorites) {
                newItems.add(DragHandleTutorial(launcher, item))
            }
        }
        newItems.add(MenuActionItem(launcher, 7))
        if (!suggestions.isEmpty()) {
            newItems.add(HeaderViewItem(launcher, suggestionsCategory))
            newItems.add(DividerItem(launcher, 3))
            // only suggestions that are not hidden or blocked are shown
            suggestions.mapNotNullTo(newItems) { item ->
                if (!hidden.contains(item) && launcher.repository.isVisible(item)) {
                    EditModeTapAction(launcher, 0, item)
                } else null
            }
        }
        // Blocked items get a header and one row each, with no divider, and the section is skipped
        // when there are none.
        if (!blocked.isEmpty()) {
            newItems.add(HeaderViewItem(launcher, blockedSuggestionsCategory))
            for (item in blocked) {
                newItems.add(
                    EditModeTapAction(
                        launcher,
                        0, item
                    )
                )
            }
        }
        newItems.add(HeaderViewItem(launcher, musicCategory))
        newItems.add(DividerItem(launcher, 4))
        // With the entitlement, each hidden item gets a row with a fresh sequence id, followed by
        // one menu row; without it, no hidden items are listed and a different menu row is added.
        if (launcher.entitlements.state.isPro) {
            for (item in hidden) {
                newItems.add(
                    EditModeTapAction(
                        launcher,
                        0,
                        item,
                        IdGenerator.nextSequence()
                    )
                )
            }
            newItems.add(MenuActionItem(launcher, 9))
        } else {
            newItems.add(MenuActionItem(launcher, 8))
        }
        newItems.add(HeaderViewItem(launcher, launcher.scrollBar.tagState))
        newItems.add(MenuActionItem(launcher, 5))
        newItems.add(MenuActionItem(launcher, 1))
        newItems.add(MenuActionItem(launcher, 2))

        // The whole list is replaced at once, and the method returns true on every call.
        setItems(newItems)

        return true
    }

    /**
     * Rows are swapped, not shifted: moving 3 to 5 trades those two rows and leaves row 4 in
     * place. Out-of-range positions make Collections.swap throw IndexOutOfBoundsException before
     * the move helper is told.
     */
    fun moveItem(sourcePosition: Int, targetPosition: Int): Boolean {
        Collections.swap(items, sourcePosition, targetPosition)
        moveHelper.moveItem(sourcePosition, targetPosition)
        return true
    }
}
