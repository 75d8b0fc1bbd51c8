/*
 * Tile action for edit mode that keeps the base tap handling but replaces the long click with a
 * short explanatory toast.
 */
package unnamed

import android.view.View
import android.widget.Toast
import dralalio.launcher.R
import dralalio.launcher.core.LauncherComponent
import dralalio.launcher.util.IdGenerator

open class EditModeTapAction(host: LauncherComponent,
                             hostingType: Int,
                             item: ItemInfo,
                             itemId: Long = IdGenerator.flaggedIdFromRecord(item)
) : TileTapAction(host, hostingType, item, itemId) {

    /**
     * The inherited long-click handling is not invoked; the toast is shown instead.
     */
    override fun onTileLongClick(holder: TileAdapter.BaseTileViewHolder, view: View) {
        Toast.makeText(context, context.getString(R.string.edit_mode_tap_explanation), Toast.LENGTH_SHORT).show()
    }
}
