/*
 * Checks the fast-scroll bar of the all-apps list: the letter sections it builds from twelve apps
 * and the jump a drag on its track makes. The test installs the apps, turns the smart-sort
 * preference off, starts home and swipes up, then waits until the sections hold one letter per
 * initial. It reads the private trackBounds of the scrollbar controller's state by reflection, so
 * renaming that field breaks the test, and dispatches down, move and up events at one point on the
 * track.
 */
package dralalio.launcher.scrollbar

import android.graphics.RectF
import android.os.SystemClock
import android.preference.PreferenceManager
import android.view.MotionEvent
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import dralalio.launcher.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import org.robolectric.util.ReflectionHelpers
import unnamed.HomeTestSupport
import unnamed.HomeTestSupport.await
import unnamed.HomeTestSupport.install
import unnamed.HomeTestSupport.startHome

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class FastScrollTest {

    @After
    fun tearDown() = HomeTestSupport.reset()

    @Test
    fun theBarShowsTheAppsLettersAndADragToOneScrollsToItsFirstApp() {
        val names = listOf("Alpha", "Bravo", "Charlie", "Delta", "Echo", "Foxtrot", "Golf", "Hotel", "India", "Juliet", "Kilo", "Lima")
        names.forEach { install("com.example.${it.lowercase()}", it) }
        // commit writes synchronously, so the value is stored before startHome reads preferences.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
            .putBoolean("dralalio.launcher.key.SMART_SORT", false).commit()
        val (activity, component) = startHome(names.size)
        component.screenStack.onSwipeUp()
        // Keeps the section items of type 3 and takes their titles; the wait below expects these
        // to be "A" to "L" in order.
        fun letters() = component.scrollBar.sections.value.orEmpty().filter { it.item.type == 3 }.map { it.item.title }
        await { letters() == names.map { it.take(1) } }

        // A drag along the track, in the list's end margin, to the section of G.
        val list = activity.findViewById<RecyclerView>(R.id.recycler_view)!!
        val state = activity.scrollbarController.state
        val sections = component.scrollBar.sections.value!!
        // Index among all sections, not only the letter items, since the track is divided by
        // sections.size.
        val target = sections.indexOfFirst { it.item.title == "G" }
        val track = ReflectionHelpers.getField<RectF>(state, "trackBounds")
        // Divides the track evenly among the sections and aims at the middle of the target's slot:
        // slot i begins at top + i·height/N, and +0.5 centers it.
        val y = track.top + (target + 0.5f) * track.height() / sections.size
        // One pixel inside the list's right edge, on the track.
        val x = list.width - 1f
        val now = SystemClock.uptimeMillis()
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0))
        list.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_MOVE, x, y, 0))
        val layoutManager = list.layoutManager as LinearLayoutManager
        // The drag has landed once the section's first position is the first visible item.
        await { layoutManager.findFirstVisibleItemPosition() == sections[target].position }
        list.dispatchTouchEvent(MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_UP, x, y, 0))
        // Lifting the finger leaves the list at the same position.
        assertEquals(sections[target].position, layoutManager.findFirstVisibleItemPosition())
        // Letting go ends the scroll for the list's listeners too.
        await { !component.dataSource.isScrolling }
    }
}
