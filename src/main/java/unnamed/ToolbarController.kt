package unnamed

import unnamed.TileAdapter.BaseTileViewHolder

/**
 * A row that also handles item selection and reports whether the toolbar is shown for [item].
 */
interface ToolbarController {
    val item: ItemInfo
    fun onItemSelected(holder: BaseTileViewHolder)
    fun isToolbarShown(): Boolean
}
