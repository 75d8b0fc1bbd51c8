/*
 * Checks the home screen's search. The first test opens search with a swipe, types queries that
 * narrow the app rows and submits one to launch an app. The second submits a "/resize" command and
 * checks the saved grid size.
 */
package unnamed

import android.view.View
import dralalio.launcher.R
import dralalio.launcher.util.CustomSearchView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import unnamed.HomeTestSupport.await
import unnamed.HomeTestSupport.install
import unnamed.HomeTestSupport.row
import unnamed.HomeTestSupport.startHome

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SearchTest {

    @After
    fun tearDown() = HomeTestSupport.reset()

    @Test
    fun typingFiltersTheAppsGroupingSimilarLettersAndSubmittingLaunchesTheFirst() {
        // install returns the component that the launched activity is later compared with.
        val alpha = install("com.example.alpha", "Alpha")
        install("com.example.beta", "Beta")
        install("com.example.emile", "Émile")
        val (activity, component) = startHome(3)
        component.screenStack.onSwipeUp()
        val searchView = activity.findViewById<CustomSearchView>(R.id.toolbar_search_view)!!
        // Expanding the search view and focusing its text field are what make the layout manager
        // report search mode, which the await waits for.
        searchView.isIconified = false
        searchView.findViewById<View>(androidx.appcompat.R.id.search_src_text)!!.requestFocus()
        await { component.layoutManager.isInSearch() }

        // "EMI" must match "Émile" despite case and accent, and must hide Alpha.
        searchView.setQuery("EMI", false)
        await { row(activity, "Émile") != null && row(activity, "Alpha") == null }
        searchView.setQuery("lph", false)
        await { row(activity, "Alpha") != null && row(activity, "Beta") == null && row(activity, "Émile") == null }

        // Submitting the same query starts the app of the first matching row, here Alpha.
        searchView.setQuery("lph", true)
        assertEquals(alpha, shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity.component)
    }

    @Test
    fun aResizeCommandSetsTheColumnsAndRows() {
        val (activity, component) = startHome(0)
        component.screenStack.openSearch()
        await { component.uiState.isSearchOpen() }

        // In "/resize.5.6" the first number becomes the column count and the second the ROW_COUNT
        // preference, and the stack returns to type 0.
        activity.findViewById<CustomSearchView>(R.id.toolbar_search_view)!!.setQuery("/resize.5.6", true)
        await { component.preferences.getInt("dralalio.launcher.key.ROW_COUNT", 0) == 6 }
        assertEquals(5, component.favoritesLayoutMetrics.columnCount)
        assertEquals(0, component.screenStack.currentType())
    }
}
