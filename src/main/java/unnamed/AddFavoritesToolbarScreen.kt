package unnamed

import dralalio.launcher.R
import dralalio.launcher.core.LauncherComponent

/**
 * The screen of mode 9: the favorites to pick.
 */
class AddFavoritesToolbarScreen(launcher: LauncherComponent, private val callbacks: SelectionCallbacks?): SelectItemInfoScreen(launcher, 9, launcher.repository.favorites.items) {
    override val hasCallbacks get() = callbacks !== null
    override val headerItem get() = ToolbarHeaderItem(launcher, 1)
    override val favoritesState = if (callbacks !== null) PaletteColor.from(launcher.context) else null

    // Hands the selection to the callbacks if present, otherwise merges it into the stored items
    fun applySelection() {
        // The return leaves applySelection itself, so with callbacks present the stored items are
        // never touched.
        callbacks?.also {
            it.commit()
            return
        }

        val currentItems = launcher.repository.favorites.items.toMutableList()
        // retainAll keeps the surviving stored items in their old order. New items are then
        // appended at the end, and the contains check keeps out duplicates.
        currentItems.retainAll(getItems())
        getItems().forEach {
            if (!currentItems.contains(it)) currentItems += it
        }

        launcher.repository.favorites.setItems(currentItems)
        launcher.layoutManager.refresh()
    }

    override fun setSelectedItems(list: List<ItemInfo>) {
        // An empty selection and nine or more are not applied: the toolbar shows the count (its
        // summary says when nothing is selected). Only 1 to 8 items are applied.
        when (list.size) {
            0, in 9..Int.MAX_VALUE -> launcher.toolbarModel.update(this)
            else -> applySelection()
        }
    }

    override fun getSummary(): CharSequence = getItems().size.let { size ->
        if (size == 0) launcher.context.getString(R.string.add_favorites_toolbar_nothing_selected) else launcher.context.resources.getQuantityString(R.plurals.add_favorites_toolbar, size, size)
    }

    /**
     * With callbacks present the screen can never be dismissed, so the selection has to be
     * committed.
     */
    override fun isDismissible() = if (callbacks !== null) false else super.isDismissible()

    companion object
}
