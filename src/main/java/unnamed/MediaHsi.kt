/*
 * A home-list tile that mirrors one media session. It reads title, subtitle and artwork from the
 * controller's metadata, tracks play or pause from the playback state, and sends play, pause and
 * skip commands through the transport controls. Controller callbacks and theme palette changes
 * update cached fields and then ask the layout manager to rebind the tile, and bind paints the
 * view from those fields. Artwork is picked in order: the metadata bitmap, then artwork the
 * notification loads in the background, then a gradient built from the current theme. The
 * constructor registers a controller callback and a forever theme observer, so release must be
 * called when the tile is dropped.
 */
package unnamed

import android.content.ActivityNotFoundException
import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.media.MediaDescription
import android.media.MediaMetadata
import android.media.session.MediaController
import android.media.session.PlaybackState
import android.view.View
import android.view.ViewConfiguration
import androidx.dynamicanimation.animation.DynamicAnimation
import androidx.dynamicanimation.animation.SpringAnimation
import androidx.dynamicanimation.animation.SpringForce
import androidx.lifecycle.Observer
import dralalio.launcher.R
import dralalio.launcher.core.LauncherComponent
import dralalio.launcher.notification.MediaNotification
import dralalio.launcher.notification.NotificationSettings
import dralalio.launcher.sesame.ArtworkGradientDrawable
import dralalio.launcher.util.IntentHelper
import dralalio.launcher.util.KotlinUtil
import dralalio.launcher.util.LauncherUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MediaHsi(component: LauncherComponent, session: NotificationSettings.MediaSessionHolder) :
    AdapterItem(component, 6), TypedItem, Observer<PaletteColor> {

    private val controller = session.controller
    private val transportControls = controller.transportControls

    private var notification = session.notification
    private var description = controller.metadata?.description
    private var artwork: Drawable? = createIconDrawable(description)
    private var artworkJob: Job? = null

    private var pendingArtwork: Drawable? = null

    /**
     * Negative, five times the minimum fling velocity; it is the start velocity of the skip
     * spring. With a minimum of 50 px/s it is -250, so skipping to next starts at +250 and
     * previous at -250.
     */
    private val swipeDistance = -ViewConfiguration.get(component.appContext).scaledMinimumFlingVelocity * 5f
    /**
     * A small negative scale velocity, -2.5 for a 50 px/s minimum, so the play button dips
     * slightly before springing back to full size.
     */
    private val swipeSlop = -ViewConfiguration.get(component.appContext)
        .scaledMinimumFlingVelocity * 0.05f

    /**
     * Rests at scale 1; the damping ratio below 1 lets the button overshoot and bounce.
     */
    private val playSpring = SpringForce(1f).apply {
        dampingRatio = 0.6f
        stiffness = 400f
    }
    /**
     * Rests at translation 0, so the tile always settles back in place after a skip nudge.
     */
    private val skipSpring = SpringForce(0f).apply {
        dampingRatio = 0.75f
        stiffness = 200f
    }

    /**
     * A metadata change reloads the description and the bitmap artwork before rebinding; a null
     * playback state is ignored.
     */
    private val callback = object : MediaController.Callback() {
        override fun onMetadataChanged(metadata: MediaMetadata?) {
            description = controller.metadata?.description
            artwork = createIconDrawable(description)
            updatePlaybackDisplay(false)
        }

        override fun onPlaybackStateChanged(state: PlaybackState?) {
            if (state != null) {
                updateFromPlaybackState(state, true)
            }
        }
    }

    /**
     * Nullable so updatePlaying can treat "unknown" as different from any new value.
     */
    private var isPlaying: Boolean? = true
    private var hasRemoteArt: Boolean

    init {
        // The current state is applied without animation, so construction never triggers a rebind.
        controller.playbackState?.let { updateFromPlaybackState(it, false) }
        controller.registerCallback(callback)
        component.themeManager.themeData.observeForever(this)
        // Assigned here because the property has no initializer; until a background load finishes,
        // true means applyArtwork must start one.
        hasRemoteArt = notification.hasArtwork()
    }

    private var defaultArtwork: Drawable? = null

    /**
     * Built lazily and cached; onChanged clears the cache so the gradient follows the newest
     * palette.
     */
    private fun loadDefaultArtwork() = defaultArtwork ?: run {
        val icon = context.getDrawable(R.drawable.ic_outline_music_note_24px)!!
        val palette = launcher.themeManager.currentTheme
        ArtworkGradientDrawable(icon, palette.baseColor(), palette.accentColor(), 0.5f).also { defaultArtwork = it }
    }

    /**
     * Follows the notification's own playing flag, not the isPlaying field, returning 3 while
     * playing and 0 otherwise.
     */
    fun getStyleIndex() =
        if (notification.isPlaying()) 3 else 0

    /**
     * Null when there is no description or no bitmap, which sends applyArtwork on to the
     * notification or the default artwork.
     */
    private fun createIconDrawable(description: MediaDescription?) =
        description?.let { description ->
            description.iconBitmap?.let { bitmap ->
                BitmapDrawable(context.resources, bitmap)
            }
        }

    /**
     * Without this, the controller and the theme LiveData keep a reference to this tile and keep
     * calling it.
     */
    fun release() {
        controller.unregisterCallback(callback)
        launcher.themeManager.themeData.removeObserver(this)
    }

    fun updateNotification(notification: MediaNotification) {
        this.notification = notification
        // A metadata bitmap always wins in applyArtwork, so a new notification cannot change what
        // is shown.
        if (artwork != null) {
            return
        }
        artworkJob?.cancel()
        hasRemoteArt = notification.hasArtwork()
        if (hasRemoteArt) {
            updatePlaybackDisplay(false)
        } else if (pendingArtwork != null) {
            pendingArtwork = null
            updatePlaybackDisplay(false)
        }
    }

    private fun updatePlaybackDisplay(playing: Boolean) {
        // Rebinds this tile where the home list shows it.
        val index = launcher.layoutManager.items.tiles.indexOf(this)
        // indexOf gives -1 when the tile is not listed, and then nothing is notified.
        if (index >= 0) launcher.layoutManager.notifyItemChanged(index)
    }

    override fun bind(holder: BaseTileViewHolder) {
        // Any other holder type makes require throw IllegalArgumentException.
        require(holder is AddItemViewHolder)
        holder.titleView.text = description?.title
        holder.subtitleView.text = description?.subtitle
        holder.playButton.setImageDrawable(
            if (isPlaying == true) holder.pauseIcon else holder.playIcon
        )

        applyArtwork(holder)
    }

    private fun updatePlaying(playing: Boolean, animate: Boolean) {
        // Only a real change is stored. For example, a paused state while isPlaying is true sets
        // it to false, and it rebinds only when animate is set.
        if (isPlaying == null || isPlaying != playing) {
            isPlaying = playing
            if (animate) {
                updatePlaybackDisplay(true)
            }
        }
    }

    private fun updateFromPlaybackState(state: PlaybackState, animate: Boolean) {
        val playbackState = state.state
        // While buffering, the current play/pause state is kept.
        if (playbackState != PlaybackState.STATE_BUFFERING) {
            // Paused, stopped, error and every other non-buffering state count as not playing.
            updatePlaying(playbackState == PlaybackState.STATE_PLAYING, animate)
        }
    }

    private fun applyArtwork(holder: AddItemViewHolder) {
        val drawable = artwork
        if (drawable != null) {
            holder.showArtwork(drawable)
        } else if (!hasRemoteArt) {
            holder.showArtwork(pendingArtwork ?: loadDefaultArtwork())
        } else {
            holder.setArtworkJob(launcher.launch {
                // The notification is captured before the IO switch so a later updateNotification
                // cannot change the source mid-load.
                val source = notification
                val loaded = withContext(Dispatchers.IO) {
                    source.loadArtwork()
                }

                // A cancelled job writes nothing. Clearing hasRemoteArt makes later binds use
                // pendingArtwork instead of loading again, and a null result falls back to the
                // default.
                if (isActive) {
                    pendingArtwork = loaded
                    hasRemoteArt = false
                    this@MediaHsi.artworkJob = null

                    // A metadata bitmap that arrived during the load still takes precedence.
                    holder.setArtwork(artwork ?: pendingArtwork ?: loadDefaultArtwork())
                }
            }.also { artworkJob = it })
        }
    }

    override fun onClick(holder: BaseTileViewHolder, view: View) {
        when (view.id) {
            R.id.action_play -> {
                // Chooses from the cached flag; the playback callback corrects it once the session
                // reacts.
                if (isPlaying == true) {
                    transportControls.pause()
                } else {
                    transportControls.play()
                }

                // Both axes share one spring and velocity so the button scales evenly.
                SpringAnimation(view, DynamicAnimation.SCALE_X).apply {
                    spring = playSpring
                    setStartVelocity(swipeSlop)
                    spring.finalPosition = 1f
                }.start()
                SpringAnimation(view, DynamicAnimation.SCALE_Y).apply {
                    spring = playSpring
                    setStartVelocity(swipeSlop)
                    spring.finalPosition = 1f
                }.start()
            }
            // The whole tile view is passed so the entire row slides, not just the button.
            R.id.action_skip_next -> skipTrack(true, holder.itemView)
            R.id.action_skip_prev -> skipTrack(false, holder.itemView)

            else -> {
                // Clicks elsewhere try the session's activity first, then the notification's own
                // handling, and last the app's launcher activity.
                if (KotlinUtil.sendPendingIntentWithView(
                        launcher.appContext,
                        view, controller.sessionActivity, null
                    )
                ) {
                    return
                }

                if (notification.handleClick(view)) {
                    return
                }

                // NEW_TASK allows starting from a non-activity context, and CLEAR_TASK restarts
                // the app's existing task fresh.
                var intent = Intent(Intent.ACTION_MAIN)
                    .addCategory(Intent.CATEGORY_LAUNCHER)
                    .setPackage(controller.packageName)
                    .addFlags(
                        Intent.FLAG_ACTIVITY_NEW_TASK or
                                Intent.FLAG_ACTIVITY_CLEAR_TASK or
                                Intent.FLAG_ACTIVITY_TASK_ON_HOME
                    )
                intent.sourceBounds = IntentHelper.getBounds(view)
                try {
                    context.startActivity(intent, LauncherUtils.getViewTransitionOptions(view))
                } catch (e: ActivityNotFoundException) {
                    // A package with no launcher activity is reported instead of crashing.
                    CrashReporter.reportError(context)
                }
            }
        }
    }

    private fun skipTrack(forward: Boolean, view: View) {
        // In right-to-left layouts the buttons swap meaning: forward true with isRtl true gives
        // false, so it skips to the previous track.
        val next = forward xor LauncherUtils.isRtl
        if (next) {
            transportControls.skipToNext()
        } else {
            transportControls.skipToPrevious()
        }

        SpringAnimation(view, DynamicAnimation.TRANSLATION_X).apply {
            spring = skipSpring
            // Skipping to next pushes the tile in the positive direction and previous in the
            // negative, then the spring returns it to 0.
            setStartVelocity(if (next) -swipeDistance else swipeDistance)
            spring.finalPosition = 0f
        }.start()
    }

    override fun getType() = getViewType()

    fun getLayoutType() = 4

    override fun priority() = 0

    override fun onChanged(palette: PaletteColor) {
        // Only the default gradient depends on the palette, so bitmap and loaded artwork stay as
        // they are.
        defaultArtwork = null
        updatePlaybackDisplay(false)
    }

    fun onOffsetChanged(position: Int, offset: Int) {
        // The notification gets first refusal on offset changes; a row has no default handling.
        notification.handleOffset(false)
    }

    override fun toString(): String {
        // The same fixed string is returned for every instance.
        return "AALuxRyTfOAmfV0HaoVaam6CzuU"
    }

    companion object;
}
