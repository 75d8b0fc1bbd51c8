/*
 * Starts the home screen through HomeTestSupport.startHome and checks three things: the app list,
 * the scrollbar and the search view exist, and the boot state preference reads 1 afterwards.
 * tearDown resets HomeTestSupport so the next test begins from a fresh state.
 */
package dralalio.launcher.ui

import android.preference.PreferenceManager
import androidx.recyclerview.widget.RecyclerView
import dralalio.launcher.R
import dralalio.launcher.scrollbar.ScrollbarView
import dralalio.launcher.util.CustomSearchView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import unnamed.HomeTestSupport

@RunWith(RobolectricTestRunner::class)
class HomeActivityStartTest {

    @After
    fun tearDown() = HomeTestSupport.reset()

    @Test
    fun homeScreenOpensThroughTheBootWhichRunsOnce() {
        val (activity, _) = HomeTestSupport.startHome(0)

        assertNotNull(activity.findViewById<RecyclerView>(R.id.recycler_view))
        assertNotNull(activity.findViewById<ScrollbarView>(R.id.scroll_view))
        assertNotNull(activity.findViewById<CustomSearchView>(R.id.toolbar_search_view))
        // The first boot marks itself done, so the next start does not boot again.
        val preferences = PreferenceManager.getDefaultSharedPreferences(activity)
        // The default 0 is passed, so the assertion fails if the boot never wrote the key.
        assertEquals(1, preferences.getInt("dralalio.launcher.key.BOOT_STATE", 0))
    }
}
