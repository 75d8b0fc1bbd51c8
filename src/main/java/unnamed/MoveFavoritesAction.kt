package unnamed

import android.widget.Toast
import androidx.recyclerview.widget.ItemTouchHelper
import dralalio.launcher.R
import dralalio.launcher.core.LauncherComponent

/** Lets the favorites of the edit screen be dragged up and down. */
class MoveFavoritesAction(private val launcher: LauncherComponent) : Runnable {
    override fun run() {
        // Only vertical drags are enabled, then the drag-handle hint is shown.
        launcher.layoutManager.itemTouchCallback.setDefaultDragDirs(ItemTouchHelper.UP or ItemTouchHelper.DOWN)
        Toast.makeText(launcher.appContext, R.string.tutorial_drag_handle, Toast.LENGTH_LONG).show()
    }
}
