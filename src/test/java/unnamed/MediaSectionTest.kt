/*
 * Drives the home screen and settings under Robolectric to check the music category. The first
 * test taps the music row in settings and follows control back to the home screen's media list,
 * where tapping apps fills the item repository's media items and writes their ids to a preference.
 * The second test has no Pro purchase. It plugs in wired headphones and checks that the media
 * section shows no reaction: no headset receiver, no media row, no tutorial and no suggestion
 * flag.
 */
package unnamed

import android.content.Intent
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import dralalio.launcher.R
import dralalio.launcher.settings.SettingsActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.AudioDeviceInfoBuilder
import org.robolectric.shadows.ShadowLooper
import unnamed.HomeTestSupport.await
import unnamed.HomeTestSupport.install
import unnamed.HomeTestSupport.row
import unnamed.HomeTestSupport.startHome

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MediaSectionTest {

    private val application get() = RuntimeEnvironment.getApplication()

    @After
    fun tearDown() = HomeTestSupport.reset()

    @Test
    fun theMusicCategorySettingPicksTheMediaAppsAndSavesTheChoice() {
        install("com.example.alpha", "Alpha")
        install("com.example.player", "Player")
        install("com.example.radio", "Radio")
        // In each test here, the number passed to startHome equals the number of apps installed
        // just before it.
        val (activity, component) = startHome(3)

        // setup() takes the settings activity through create, start and resume; idling the main
        // looper then lets posted work fill the list.
        val settings = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        ShadowLooper.idleMainLooper()
        val list = settings.findViewById<RecyclerView>(R.id.settings_recycler)!!
        // A RecyclerView only creates child views for rows inside its bounds, so a 20000-pixel
        // tall layout makes every settings row a child that the search below can find.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 20000)
        (0 until list.childCount).map { list.getChildAt(it) }
            .first { HomeTestSupport.texts(it).first() == "Music category" }.performClick()
        // The click on the row whose first text is "Music category" must both finish the settings
        // activity and move the home screen's stack to MediaItemList.
        assertTrue(settings.isFinishing)
        await { component.screenStack.currentScreen() is MediaItemList }

        // Every app is offered; two are picked.
        await { listOf("Alpha", "Player", "Radio").all { row(activity, it) != null } }
        // Player is tapped before Radio, and the media items are expected back in that order.
        row(activity, "Player")!!.performClick()
        row(activity, "Radio")!!.performClick()

        val media = component.repository.itemRepository.mediaItems
        assertEquals(listOf("Player", "Radio"), media.map { it.label })
        // The stored value is the media items' ids joined by commas with no spaces; items with ids
        // 4 and 7 would give "4,7".
        assertEquals(media.joinToString(",") { it.dbItem.id.toString() },
            component.preferences.getString("dralalio.launcher.key.HIDDEN_ITEMS", null))
    }

    @Test
    fun unpaidTheMediaSectionStaysHiddenWithHeadphonesConnected() {
        install("com.example.alpha", "Alpha")
        install("com.example.player", "Player")
        val (activity, component) = startHome(2)
        // Every stored item goes to the suggestions and only Player to the selected items. The
        // last assertion shows Player is still a media item although its row never appears.
        component.repository.suggestions.setItems(component.repository.getItemStore().getAll())
        component.repository.itemRepository.selectedItems =
            component.repository.getItemStore().getAll().filter { it.label == "Player" }

        // Wired headphones are plugged in.
        val audio = application.getSystemService(AudioManager::class.java)
        shadowOf(audio).setOutputDevices(listOf(
            AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_WIRED_HEADPHONES).build()))
        // A sticky broadcast is retained after sending, so a receiver registered later would still
        // get state 1 when it registers.
        application.sendStickyBroadcast(Intent(AudioManager.ACTION_HEADSET_PLUG).putExtra("state", 1))
        component.layoutManager.refresh()
        await { row(activity, "Alpha") != null }

        // The section is a Pro feature: no receiver listens, its app stays out of the list, no
        // tutorial shows and no media app is suggested.
        assertFalse(shadowOf(application).registeredReceivers.any { it.intentFilter.hasAction(AudioManager.ACTION_HEADSET_PLUG) })
        assertNull(row(activity, "Player"))
        assertNull(row(activity, activity.getString(R.string.tutorial_music)))
        assertFalse(component.preferences.contains("dralalio.launcher.key.MEDIA_SUGGESTIONS_SET"))
        assertEquals(listOf("Player"), component.repository.itemRepository.mediaItems.map { it.label })
    }
}
