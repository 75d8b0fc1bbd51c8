/*
 * Handles taps on a drag-handle tutorial tile. A tap on the drag handle sets up a vertical
 * DragController on the tile's view and shows a long tutorial toast. Other taps on items of type 0
 * or 1 show a short tap explanation.
 */
package unnamed

import android.view.View
import android.view.ViewConfiguration
import android.widget.Toast
import dralalio.launcher.R
import dralalio.launcher.core.LauncherComponent

class DragHandleTutorial(component: LauncherComponent, tileItem: TileItem) : TutorialItem(component, 11, tileItem) {
    companion object

    /**
     * One config, friction 0.5 and max distance 150, is built per tutorial and reused by every
     * drag controller it creates.
     */
    private val dragConfig = DragConfig(0f).also {
        it.setFriction(0.5f)
        it.setMaxDistance(150f)
    }

    override fun onItemClick(vh: BaseTileViewHolder, view: View) {
        if (view.id == R.id.drag_handle) {
            val ctrl = DragController(vh.itemView, DragDirection.VERTICAL)
            ctrl.setConfig(dragConfig)
            // Ten times the platform's density-scaled minimum fling velocity.
            ctrl.setVelocity(ViewConfiguration.get(vh.itemView.context).scaledMinimumFlingVelocity * 10f)
            ctrl.setOffset(0f)
            Toast.makeText(context, R.string.tutorial_drag_handle, Toast.LENGTH_LONG).show()
        } else if (item.type == 0 || item.type == 1) {
            Toast.makeText(context, context.getString(R.string.edit_mode_tap_explanation), Toast.LENGTH_SHORT).show()
        }
    }
}
