/*
 * Covers the media tile on the home list. playing() installs a player, starts home, connects
 * NotificationListener, registers a playing MediaController with the session manager, and posts a
 * media notification tied to that session. The tests find the tile through its "Song" or "Next
 * song" row and its AddItemViewHolder, and click its buttons. They check the transport action the
 * controller records and feed playback and metadata changes through the controller's shadow. Then
 * they remove the notification. activity, listener and controller are lateinit and set only by
 * playing(), so each test calls it first.
 */
package unnamed

import android.app.Notification
import android.app.PendingIntent
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.media.MediaMetadata
import android.media.session.MediaController
import android.media.session.MediaSession
import android.media.session.MediaSessionManager
import android.media.session.PlaybackState
import android.os.Process
import android.service.notification.StatusBarNotification
import android.view.View
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import dralalio.launcher.R
import dralalio.launcher.notification.NotificationListener
import dralalio.launcher.sesame.ArtworkGradientDrawable
import dralalio.launcher.ui.HomeActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import unnamed.HomeTestSupport.await
import unnamed.HomeTestSupport.install
import unnamed.HomeTestSupport.row
import unnamed.HomeTestSupport.startHome

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MediaHsiTest {

    private val application get() = RuntimeEnvironment.getApplication()
    private val pkg = "com.example.player"

    private lateinit var activity: HomeActivity
    private lateinit var listener: NotificationListener
    private lateinit var controller: MediaController

    @After
    fun tearDown() = HomeTestSupport.reset()

    /**
     * The art bitmap is added only when given, so by default the metadata has no artwork.
     */
    private fun metadata(title: String, artist: String, art: Bitmap? = null) = MediaMetadata.Builder()
        .putString(MediaMetadata.METADATA_KEY_TITLE, title)
        .putString(MediaMetadata.METADATA_KEY_ARTIST, artist)
        .apply { if (art != null) putBitmap(MediaMetadata.METADATA_KEY_ART, art) }.build()

    /**
     * Position 0 and speed 1; the tests depend only on the state.
     */
    private fun state(state: Int) = PlaybackState.Builder().setState(state, 0L, 1f).build()

    /**
     * The player is installed, the listener bound, and its session active (as the system lists it to
     * the listener) and playing "Song"; then the player posts its media notification.
     */
    private fun playing(build: Notification.Builder.() -> Unit = {}): StatusBarNotification {
        install(pkg, "Player")
        activity = startHome(1).first
        listener = Robolectric.setupService(NotificationListener::class.java)
        // setupService creates the service, and onListenerConnected is called directly on it.
        listener.onListenerConnected()
        val session = MediaSession(application, "player")
        controller = MediaController(application, session.sessionToken)
        shadowOf(controller).setMetadata(metadata("Song", "Band"))
        shadowOf(controller).setPlaybackState(state(PlaybackState.STATE_PLAYING))
        // The session manager lists the controller, so the session shows as active to the
        // listener.
        shadowOf(application.getSystemService(MediaSessionManager::class.java)).addController(controller)
        val notification = Notification.Builder(application, "media").setSmallIcon(R.drawable.ic_media_play_24dp)
            .setStyle(Notification.MediaStyle().setMediaSession(session.sessionToken)).apply(build).build()
        // Notification id 1, null tag, for the test process's user.
        val sbn = StatusBarNotification(pkg, pkg, 1, null, 0, 0, notification, Process.myUserHandle(), null, 0L)
        // The notification is added to the active list before onNotificationPosted, so both ways
        // of looking it up find it.
        shadowOf(listener).addActiveNotification(sbn)
        listener.onNotificationPosted(sbn)
        await { row(activity, "Song") != null }
        return sbn
    }

    /**
     * After the track change the row reads "Next song"; the double-bang fails if neither row is
     * bound.
     */
    private fun tile(): View = row(activity, "Song") ?: row(activity, "Next song")!!

    private fun holder(): AddItemViewHolder =
        activity.findViewById<RecyclerView>(R.id.recycler_view)!!.findContainingViewHolder(tile()) as AddItemViewHolder

    private fun artwork() = tile().requireViewById<ImageView>(R.id.media_artwork).drawable

    /**
     * The last transport action the controller's shadow recorded, one of the PlaybackState ACTION_
     * constants.
     */
    private fun lastAction() = shadowOf(controller.transportControls).lastPerformedAction

    @Test
    fun aPlayingSessionShowsItsTileWhoseButtonsReachTheSessionAndFollowItUntilItsNotificationGoes() {
        val sbn = playing()
        assertEquals(listOf("Song", "Band"), HomeTestSupport.texts(tile()))
        // No artwork anywhere: the palette gradient.
        assertTrue(artwork() is ArtworkGradientDrawable)
        // Playing: the button shows pause, and pauses.
        assertSame(holder().pauseIcon, holder().playButton.drawable)
        tile().requireViewById<View>(R.id.action_play).performClick()
        assertEquals(PlaybackState.ACTION_PAUSE, lastAction())

        // The session pauses: the button shows play, and plays.
        shadowOf(controller).executeOnPlaybackStateChanged(state(PlaybackState.STATE_PAUSED))
        // The icon swaps only after the state callback runs on the looper.
        await { holder().playButton.drawable === holder().playIcon }
        tile().requireViewById<View>(R.id.action_play).performClick()
        assertEquals(PlaybackState.ACTION_PLAY, lastAction())

        tile().requireViewById<View>(R.id.action_skip_next).performClick()
        assertEquals(PlaybackState.ACTION_SKIP_TO_NEXT, lastAction())
        tile().requireViewById<View>(R.id.action_skip_prev).performClick()
        assertEquals(PlaybackState.ACTION_SKIP_TO_PREVIOUS, lastAction())

        // A new track with its cover: the tile shows its title and the cover.
        val cover = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888)
        shadowOf(controller).setMetadata(metadata("Next song", "Band", cover))
        shadowOf(controller).executeOnMetadataChanged(metadata("Next song", "Band", cover))
        await { row(activity, "Next song") != null }
        // sameAs compares the pixels, so the tile's drawable must hold the cover itself.
        assertTrue((artwork() as BitmapDrawable).bitmap.sameAs(cover))

        // The notification goes: the tile goes and lets go of the session.
        listener.onNotificationRemoved(sbn)
        await { row(activity, "Next song") == null }
        // Once the tile is gone, no callback stays registered on the controller.
        assertTrue(shadowOf(controller).callbacks.isEmpty())
    }

    @Test
    fun aTapOpensTheSessionsActivityElseTheNotificationsContent() {
        val content = PendingIntent.getActivity(application, 0, Intent("com.example.player.OPEN"), PendingIntent.FLAG_IMMUTABLE)
        playing { setContentIntent(content) }
        tile().performClick()
        // With no session activity, the tap sends the notification's content intent.
        assertEquals("com.example.player.OPEN", shadowOf(application).nextStartedActivity.action)

        val open = PendingIntent.getActivity(application, 0, Intent("com.example.player.NOW_PLAYING"), PendingIntent.FLAG_IMMUTABLE)
        // Once the session has an activity, a tap opens that instead.
        shadowOf(controller).setSessionActivity(open)
        tile().performClick()
        assertEquals("com.example.player.NOW_PLAYING", shadowOf(application).nextStartedActivity.action)
        // Each tap started exactly one activity.
        assertNull(shadowOf(application).nextStartedActivity)
    }

    @Test
    @Config(qualifiers = "ar")
    fun rightToLeftTheSkipButtonsSwapTheirDirection() {
        playing()
        // The tile is laid out mirrored, so the buttons that read as next and previous swap sides.
        assertEquals(View.LAYOUT_DIRECTION_RTL, tile().layoutDirection)
        // In right-to-left layout the skip-next button sends skip-to-previous.
        tile().requireViewById<View>(R.id.action_skip_next).performClick()
        assertEquals(PlaybackState.ACTION_SKIP_TO_PREVIOUS, lastAction())
        // And the skip-previous button sends skip-to-next.
        tile().requireViewById<View>(R.id.action_skip_prev).performClick()
        assertEquals(PlaybackState.ACTION_SKIP_TO_NEXT, lastAction())
    }
}
