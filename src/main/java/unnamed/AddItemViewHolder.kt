package unnamed

import android.graphics.drawable.Drawable
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import dralalio.launcher.R
import dralalio.launcher.core.LauncherComponent
import kotlinx.coroutines.Job

/**
 * The holder of a media session row (layout tile_media): artwork, title, subtitle, and the
 * play/pause and skip buttons, whose taps reach the bound item like the row's own tap.
 */
class AddItemViewHolder(launcher: LauncherComponent, dragHandler: ItemDragHandler, view: View) :
    TileAdapter.BaseTileViewHolder(launcher, dragHandler, view) {

    val titleView: TextView = view.requireViewById(R.id.media_title)
    val subtitleView: TextView = view.requireViewById(R.id.media_subtitle)
    val playButton: ImageView = view.requireViewById(R.id.action_play)
    private val artworkView: ImageView = view.requireViewById(R.id.media_artwork)

    /**
     * A missing drawable fails when the holder is built; each holder loads its own copies.
     */
    val playIcon: Drawable = view.context.getDrawable(R.drawable.ic_media_play_24dp)!!
    val pauseIcon: Drawable = view.context.getDrawable(R.drawable.ic_media_pause_24dp)!!

    private var artworkJob: Job? = null

    init {
        // The buttons get click listeners only; a long press on them is not bound here.
        dragHandler.bindClickListener(this, playButton)
        dragHandler.bindClickListener(this, view.requireViewById(R.id.action_skip_next))
        dragHandler.bindClickListener(this, view.requireViewById(R.id.action_skip_prev))
    }

    /** Shows [drawable] at once, dropping a load still running for this holder. */
    fun showArtwork(drawable: Drawable) {
        // The cancel comes first, so a load that finishes later cannot replace the artwork shown
        // now.
        setArtworkJob(null)
        artworkView.setImageDrawable(drawable)
    }

    /** A load that will call [setArtwork]; replaces (and cancels) the previous one. */
    fun setArtworkJob(job: Job?) {
        // Passing null only cancels the running load.
        artworkJob?.cancel()
        artworkJob = job
    }

    /** The result of the running load. */
    fun setArtwork(drawable: Drawable) {
        // The job is not cancelled here: it is the one delivering this result.
        artworkJob = null
        artworkView.setImageDrawable(drawable)
    }
}
