/*
 * Covers navigation from the home screen. The clock and date rows start the alarms and calendar
 * intents, and the all-apps order follows SMART_SORT with the menu tiles after the apps. The
 * Settings tile starts SettingsActivity, back leaves search, and home-intent presses return to the
 * home list or open search. The screen stack reports its state as a number from currentType; these
 * tests read 0 on the home list and 1 after a swipe up.
 */
package unnamed

import android.content.Intent
import android.provider.AlarmClock
import android.view.View
import dralalio.launcher.R
import dralalio.launcher.settings.SettingsActivity
import dralalio.launcher.ui.HomeActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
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
class HomeNavigationTest {

    private val application get() = RuntimeEnvironment.getApplication()

    @After
    fun tearDown() = HomeTestSupport.reset()

    /**
     * Returns the first view with the given id in any bound row; first() throws if no row holds
     * one.
     */
    private fun clockView(activity: HomeActivity, id: Int): View {
        val list = HomeTestSupport.homeList(activity)
        return (0 until list.childCount).mapNotNull { list.getChildAt(it).findViewById<View>(id) }.first()
    }

    @Test
    fun theClockOpensTheAlarmsAndTheDateTheCalendar() {
        // Zero apps: the clock and date rows show without any install.
        val (activity, _) = startHome(0)

        clockView(activity, R.id.clock).performClick()
        assertEquals(AlarmClock.ACTION_SHOW_ALARMS, shadowOf(application).nextStartedActivity.action)
        clockView(activity, R.id.date).performClick()
        val calendar = shadowOf(application).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, calendar.action)
        // The date opens a view intent whose data has the calendar provider's authority.
        assertEquals("com.android.calendar", calendar.data!!.authority)
    }

    @Test
    fun allAppsFollowTheSmartSortPreferenceWithTheMenuTilesAfterThem() {
        install("com.example.alpha", "Alpha")
        // A package of the built-in important apps ranks first in the smart order.
        install("com.spotify.music", "Zed")
        val (activity, component) = startHome(2)
        component.screenStack.onSwipeUp()
        // All non-empty texts of the bound rows in list order, menu tiles included.
        fun order(): List<String> {
            val list = HomeTestSupport.homeList(activity)
            return (0 until list.childCount).flatMap { HomeTestSupport.texts(list.getChildAt(it)) }.filter { it.isNotEmpty() }
        }
        // With smart sort on, Zed comes before Alpha, so the order is not by name.
        await { order().take(2) == listOf("Zed", "Alpha") }
        // The Settings tile is the fourth text, after the two apps.
        assertEquals("Settings", order()[3])

        component.preferences.edit().putBoolean("dralalio.launcher.key.SMART_SORT", false).apply()
        // Changing the preference does not reorder the list by itself; notifyChanged makes the
        // layout rebuild from it.
        component.layoutManager.notifyChanged()
        await { order().take(2) == listOf("Alpha", "Zed") }
    }

    @Test
    fun aMenuTileReachesTheHomeActivityWhichOpensSettings() {
        val (activity, component) = startHome(0)
        component.screenStack.onSwipeUp()
        await { row(activity, "Settings") != null }

        row(activity, "Settings")!!.performClick()
        // The start happens after looper work, so the test waits before reading it.
        await { shadowOf(application).peekNextStartedActivity() != null }
        assertEquals(SettingsActivity::class.java.name, shadowOf(application).nextStartedActivity.component!!.className)
    }

    @Test
    fun backLeavesSearchForTheHomeList() {
        // Built with a home intent, which is what the launcher gets from the system.
        val controller = org.robolectric.Robolectric.buildActivity(HomeActivity::class.java,
            Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)).setup()
        val component = dralalio.launcher.core.LauncherApplication.obtainComponent(controller.get())
        val stack = component.screenStack

        stack.openSearch()
        assertTrue(component.layoutManager.isInSearch())
        // Back from search returns the stack to type 0, the home list.
        controller.get().onBackPressed()
        assertEquals(0, stack.currentType())
    }

    @Test
    fun aHomePressOnAllAppsReturnsToTheHomeListAndWithHomeSearchOnTheHomeListOpensSearch() {
        val home = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)
        val controller = org.robolectric.Robolectric.buildActivity(HomeActivity::class.java, home).setup()
        val component = dralalio.launcher.core.LauncherApplication.obtainComponent(controller.get())
        component.screenStack.onSwipeUp()
        assertEquals(1, component.screenStack.currentType())

        // A press past the 300 ms that the home screen ignores after it comes up, with window focus.
        Thread.sleep(400)
        // The press counts only with window focus, so focus is restored before each one.
        controller.windowFocusChanged(true)
        // newIntent delivers the home press to the activity that is already running.
        controller.newIntent(home)
        assertEquals(0, component.screenStack.currentType())

        // On the home list, with the home-search setting, the next press opens search.
        component.preferences.edit().putBoolean("dralalio.launcher.key.HOME_SEARCH", true).commit()
        Thread.sleep(400)
        controller.windowFocusChanged(true)
        controller.newIntent(home)
        assertTrue(component.layoutManager.isInSearch())
    }
}
