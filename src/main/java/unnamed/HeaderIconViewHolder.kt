/*
 * Holds one tile's icon and header views and keeps at most one icon job, so a newer job or
 * drawable replaces an older one. setPendingJob and setIconDrawable cancel the held job first;
 * resetIcon only drops it.
 */
package unnamed

import android.graphics.drawable.Drawable
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import dralalio.launcher.R
import dralalio.launcher.core.LauncherComponent
import kotlinx.coroutines.Job

open class HeaderIconViewHolder(
    launcher: LauncherComponent,
    dragHandler: ItemDragHandler,
    view: View,
    highPerformance: Boolean = true,
    enableIcon: Boolean = true,
): TileAdapter.BaseTileViewHolder(launcher, dragHandler, view, highPerformance) {
    private var pendingJob: Job? = null
    val iconView: ImageView = view.requireViewById(R.id.icon_image_view)
    val headerView: TextView = view.requireViewById(R.id.header_text_view)
    override fun toString() = "DBTzwh6UfvUofmINboZ7amyu(${headerView.text})"

    init {
        // The binder is attached only when the icon is enabled, so holders built with enableIcon
        // false skip it.
        if (enableIcon) launcher.iconBinder.bind(iconView)
    }

    // Shows the drawable and forgets the pending job without cancelling it
    fun resetIcon(drawable: Drawable?) {
        iconView.setImageDrawable(drawable)
        pendingJob = null
    }

    fun setPendingJob(job: Job?) {
        // Cancels the earlier job before storing the new one; passing null just cancels and
        // clears.
        pendingJob?.cancel()
        pendingJob = job
    }

    fun setIconDrawable(drawable: Drawable?): Boolean {
        pendingJob?.also {
            it.cancel()
            pendingJob = null
        }

        iconView.setImageDrawable(drawable)

        // True only when a drawable was set, so a null result shows the icon was cleared.
        return drawable !== null
    }
}
