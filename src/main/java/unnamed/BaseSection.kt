package unnamed

import dralalio.launcher.core.LauncherComponent

/**
 * A section of the home list that contributes its own items (the media apps) and may build a
 * special row for one of them.
 */
abstract class BaseSection(
    protected val launcher: LauncherComponent,
    protected val homeScreen: ItemChangeListener
) {
    /** The row for [item], or null for the default row. */
    open fun createItemView(item: TileItem): ItemViewHolder? = null

    /** The items the section shows now. */
    open fun getMediaItems(): List<TileItem> = emptyList()
}
