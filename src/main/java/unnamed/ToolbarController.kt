package unnamed

import unnamed.TileAdapter.BaseTileViewHolder

/**
 * Menu item that also handles item selection and reports whether the toolbar is shown.
 */
interface ToolbarController : MenuItem2 {
    fun onItemSelected(holder: BaseTileViewHolder)
    fun isToolbarShown(): Boolean
}
