/*
 * Builds a screen where the user picks ItemInfo entries, starting from a given list. A mutable
 * selection is kept apart from the untouched initial list. On refresh, the item store is read on a
 * background dispatcher and one adapter is built with a header, an optional subclass item, the
 * initial selection, ranked suggestions and every selectable item, and then it is published.
 * Subclasses supply headerItem and setSelectedItems, and may narrow isSelectable or change
 * sortAndLimit.
 */
package unnamed

import dralalio.launcher.R
import dralalio.launcher.core.LauncherComponent
import dralalio.launcher.scrollbar.RowItem
import dralalio.launcher.scrollbar.ScrollbarAdapter
import dralalio.launcher.util.IconHolder
import dralalio.launcher.util.IdGenerator
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

abstract class SelectItemInfoScreen constructor(
    launcher: LauncherComponent,
    categoryId: Int,
    items: List<ItemInfo>
) : SelectableItem(launcher, categoryId, arrayOf(4, 9)) {

    /**
     * Mutable copy that getItems hands out, so changes to the selection never reach initialItems.
     */
    private val selectedItems = ArrayList(items)

    /**
     * The starting list as given; it fixes the first section's rows and is excluded from
     * suggestions.
     */
    private val initialItems: List<ItemInfo> = items

    private val icon = IconHolder(
        context,
        R.drawable.ic_done_white_24dp
    )

    private val initialSelectionSection = RowItem.create(
        12,
        launcher.context.getString(R.string.section_initial_selection)
    )

    private val suggestionsSection = RowItem.create(
        6,
        launcher.context.getString(R.string.add_favorites_suggestions_title)
    )

    /**
     * One id per initial item plus eight more, matching the cap of eight suggestions in
     * sortAndLimit; suggestion ids start at index items.size.
     */
    private val itemIds = IdGenerator.nextIds(items.size + 8)

    override fun onInit() {
        super.onInit()
        // Pushes the starting selection to the subclass once, right after base initialization.
        setSelectedItems(getItems())
    }

    /**
     * Optional item added right after the header; null adds nothing.
     */
    abstract val headerItem: AdapterItem?

    abstract fun setSelectedItems(items: List<ItemInfo>)

    override fun getIcon(): IconHolder = icon

    override fun getItems(): MutableList<ItemInfo> = selectedItems

    override fun getSubtitle(): CharSequence {
        val count = getItems().size
        // The count serves as both the plural selector and the format argument, so 3 selected
        // items pick the plural form that shows "3".
        return launcher.context.resources.getQuantityString(R.plurals.select_apps, count, count)
    }

    override suspend fun updateHSIListAndScrollbarAsync() {
        // Store reads, filtering and sorting run on Dispatchers.Default; the adapter is applied
        // only after returning to the caller's context.
        val result = withContext(Dispatchers.Default) {

            val allItems = launcher.repository.getItemStore().getAll().filter {
                isSelectable(it)
            }
            val suggestions = sortAndLimit(allItems).filter {
                isSelectable(it) && !initialItems.contains(it)
            }

            val adapter = ScrollbarAdapter(launcher, allItems.size + suggestions.size + 2)
            // The header shows the size of the whole store, not just the selectable items.
            adapter.add(ScrollbarHeader(launcher, launcher.repository.getItemStore().getAll().size))
            headerItem?.let { adapter.add(it) }
            // Each row's checked state comes from the current selection, so an initial item that
            // was deselected shows unchecked here.
            initialItems.forEachIndexed { index, item ->
                adapter.add(
                    MovableItem(
                        launcher,
                        this@SelectItemInfoScreen,
                        item,
                        getItems().contains(item),
                        itemIds[index],
                        initialSelectionSection
                    )
                )
            }
            // suggestion ids follow the ids of the initial selection
            suggestions.forEachIndexed { index, item ->
                adapter.add(
                    MovableItem(
                        launcher,
                        this@SelectItemInfoScreen,
                        item,
                        getItems().contains(item),
                        itemIds[initialItems.size + index],
                        suggestionsSection
                    )
                )
            }
            // Every selectable item is added again without an id or section, so an item can appear
            // both here and in an earlier section.
            allItems.forEach {
                adapter.add(
                    MovableItem(
                        launcher,
                        this@SelectItemInfoScreen,
                        it,
                        getItems().contains(it)
                    )
                )
            }

            // Returns the adapter paired with the selectable-item count, which becomes the scroll
            // index.
            adapter to allItems.size
        }

        setAdapter(result.first.items)
        setRows(result.first.sections)
        setScrollIndex(result.second)
    }

    protected open fun sortAndLimit(items: List<ItemInfo>): List<ItemInfo> {
        val list = ArrayList(items)
        list.sortWith(ItemComparator)
        // Keeps the first eight after sorting; for 12 candidates, the top 8 by ItemComparator
        // remain.
        return if (list.size > 8) list.subList(0, 8) else list
    }

    /**
     * The default accepts everything; overrides filter both the full list and the suggestions.
     */
    open fun isSelectable(item: ItemInfo): Boolean = true

    private object ItemComparator : Comparator<ItemInfo> {
        override fun compare(a: ItemInfo, b: ItemInfo): Int {
            // Sorts by higher priority first, then higher count, then title ascending, and
            // finally higher sortKey id; for example, priorities 3 and 1 put the item with 3
            // first.
            var result = b.getPriority() - a.getPriority()
            if (result != 0) return result
            result = b.getCount() - a.getCount()
            if (result != 0) return result
            result = a.title.compareTo(b.title)
            if (result != 0) return result
            return b.sortKey.id - a.sortKey.id
        }
    }

    companion object
}
