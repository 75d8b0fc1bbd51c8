package dralalio.launcher.widget

import android.graphics.drawable.Drawable
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import dralalio.launcher.R
import dralalio.launcher.core.LauncherComponent
import kotlinx.coroutines.Job
import unnamed.ItemDragHandler
import unnamed.TileAdapter

/**
 * Row of the widget picker: the app's largest widget preview, the app name and icon, and how many
 * widgets the app offers (layout tile_widget_preview).
 */
class WidgetTileViewHolder(
    launcher: LauncherComponent,
    dragHandler: ItemDragHandler,
    view: View
) : TileAdapter.BaseTileViewHolder(launcher, dragHandler, view, true) {
    /**
     * A layout without any of these ids fails here, when the holder is built, rather than at the
     * first bind.
     */
    private val previewView: ImageView = view.findViewById(R.id.widget_preview_image)!!
    private val titleView: TextView = view.findViewById(R.id.widget_title)!!
    private val amountView: TextView = view.findViewById(R.id.widget_amount)!!
    private val iconView: ImageView = view.findViewById(R.id.widget_app_icon)!!
    private val progressView: ProgressBar = view.findViewById(R.id.widget_progress)!!
    private var loadJob: Job? = null

    fun getPreviewView(): View = previewView

    /**
     * Clears every view so a recycled holder shows nothing of its previous app while the new load
     * runs.
     */
    fun showLoading() {
        previewView.setImageDrawable(null)
        iconView.setImageDrawable(null)
        titleView.text = null
        amountView.text = null
        progressView.visibility = View.VISIBLE
    }

    /**
     * Cancels the load of the previous binding, so it cannot fill this holder later.
     */
    fun setLoadJob(job: Job) {
        loadJob?.cancel()
        loadJob = job
    }

    fun showPreview(title: CharSequence, amountText: CharSequence, preview: Drawable?, icon: Drawable?) {
        progressView.visibility = View.GONE
        titleView.text = title
        amountView.text = amountText
        previewView.setImageDrawable(preview)
        iconView.setImageDrawable(icon)
        // The job that delivered this result has finished; dropping it keeps the next setLoadJob
        // from cancelling a done job.
        loadJob = null
    }
}
