/*
 * Starts the home screen with no Pro purchase and checks three Pro paths in order: hiding the
 * status bar, the "/2019" search command and posted message 34. The first two must change nothing
 * visible, so the activity stays non-immersive, search stays open and no dialog appears. The
 * message must start PurchaseProActivity.
 */
package unnamed

import dralalio.launcher.R
import dralalio.launcher.purchase.ui.PurchaseProActivity
import dralalio.launcher.util.CustomSearchView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import unnamed.HomeTestSupport.startHome

@RunWith(RobolectricTestRunner::class)
class ProFeaturesTest {

    @After
    fun tearDown() = HomeTestSupport.reset()

    @Test
    fun unpaidTheStatusBarStaysAndSlash2019SearchesAsTextWhileMessage34OpensTheProScreen() {
        val (activity, component) = startHome(0)

        // commit() writes synchronously, so the preference change is in place before the looper is
        // idled and immersive is read.
        component.preferences.edit().putBoolean("dralalio.launcher.key.HIDE_STATUS_BAR", true).commit()
        ShadowLooper.idleMainLooper()
        assertFalse(activity.immersive)

        component.screenStack.openSearch()
        ShadowLooper.idleMainLooper()
        activity.findViewById<CustomSearchView>(R.id.toolbar_search_view)!!.setQuery("/2019", true)
        ShadowLooper.idleMainLooper()
        // Still the search screen, and no year-in-review dialog.
        assertEquals(5, component.screenStack.currentType())
        assertNull(ShadowDialog.getLatestDialog())

        component.messages.post(34)
        ShadowLooper.idleMainLooper()
        // nextStartedActivity takes the oldest unread started intent off Robolectric's queue.
        val started = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals(PurchaseProActivity::class.java.name, started.component!!.className)
    }
}
