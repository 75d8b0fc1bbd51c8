/*
 * Covers the home-screen widget. The tests open the picker through message 28, add a widget by
 * provider and check its width, clamped height and stored height, and apply the filled margin
 * style with a search command. They also remove the widget from the edit screen and follow whether
 * the widget host listens. Before each test binding is allowed and the widget service started;
 * after each, the service stops and the launcher component is reset. Widget ids are fixed through
 * setAppWidgetIdToAllocate so the asserts can name them, and storedWidgets reads the widget table.
 */
package unnamed

import android.content.Intent
import android.view.ViewGroup
import dralalio.launcher.R
import dralalio.launcher.settings.SettingsActivity
import dralalio.launcher.ui.HomeActivity
import dralalio.launcher.util.CustomSearchView
import kotlin.concurrent.thread
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast
import unnamed.HomeTestSupport.await
import unnamed.HomeTestSupport.install
import unnamed.HomeTestSupport.row
import unnamed.HomeTestSupport.startHome
import unnamed.WidgetTestSupport.provider
import unnamed.WidgetTestSupport.widgetView

// Native graphics: the picker's rows are found by their labels.
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class HomeWidgetTest {

    @Before
    fun setUp() {
        WidgetTestSupport.widgets.setAllowedToBindAppWidgets(true)
        WidgetTestSupport.startService()
    }

    @After
    fun tearDown() {
        WidgetTestSupport.stopService()
        HomeTestSupport.reset()
    }

    private fun storedWidgets(component: dralalio.launcher.core.LauncherComponent): Array<WidgetEntry> {
        var rows: Array<WidgetEntry>? = null
        // The query runs on a new thread that join() waits for, so rows is set when read; if the
        // query throws, rows stays null and the double-bang fails.
        thread { rows = component.database.widgetDao().allWidgets() }.join()
        return rows!!
    }

    @Test
    fun aPickedWidgetShowsOnTheHomeScreenAndStaysThereAfterARestart() {
        install("com.example.clock", "Clock")
        install("com.example.multi", "Multi")
        install("dralalio.launcher", "Launcher", HomeActivity::class.java.name)
        provider("com.example.clock", "com.example.clock.Widget", "Clock widget")
        provider("com.example.multi", "com.example.multi.Small", "Small")
        provider("com.example.multi", "com.example.multi.Large", "Large")
        // A provider from the launcher's own package, so the test can check that the picker leaves
        // it out.
        provider("dralalio.launcher", "dralalio.launcher.Widget", "Own widget")
        // Two recorded apps, Clock and Multi; the launcher's own entry is not counted.
        val (activity, component) = startHome(2)
        // The next id the host hands out is 7, which the added widget's view must carry.
        shadowOf(component.widgetManager.widgetHost).setAppWidgetIdToAllocate(7)

        // Back from the picker leaves it for the home list and the settings it was opened from.
        component.messages.post(28)
        // Waits for the stack to reach type 14 before the back press.
        await { component.screenStack.currentType() == 14 }
        activity.onBackPressed()
        // Back returns the stack to type 0; SettingsActivity is started after that, so the test
        // waits for it.
        assertEquals(0, component.screenStack.currentType())
        await { shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null }
        assertEquals(SettingsActivity::class.java.name, shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity.component!!.className)

        component.messages.post(28)
        await { row(activity, "Clock") != null && row(activity, "Multi") != null }
        // The launcher's own app is absent from the picker.
        assertNull(row(activity, "Launcher"))
        // An app with several widgets shows each of them; back returns to the apps.
        row(activity, "Multi")!!.performClick()
        await { row(activity, "Small") != null && row(activity, "Large") != null }
        activity.onBackPressed()
        await { row(activity, "Clock") != null }
        row(activity, "Clock")!!.performClick()
        // Clock has one widget, so tapping the app adds it directly, with id 7.
        await { widgetView(activity)?.appWidgetId == 7 }
        assertEquals(0, component.screenStack.currentType())

        // Another activity on the same launcher, then a new launcher read from the database.
        val again = Robolectric.buildActivity(HomeActivity::class.java, Intent(Intent.ACTION_MAIN)).setup().get()
        await { widgetView(again)?.appWidgetId == 7 }
        // reset drops the component and initialize builds a new one, so this startHome reads the
        // widget from the database.
        HomeTestSupport.reset()
        dralalio.launcher.core.LauncherApplication.initialize(RuntimeEnvironment.getApplication())
        val (restarted, _) = startHome(2)
        await { widgetView(restarted)?.appWidgetId == 7 }
    }

    @Test
    fun inSafeModeThePickerIsNotOpenedAndAToastSaysWhy() {
        val (_, component) = startHome(0)
        shadowOf(RuntimeEnvironment.getApplication().packageManager).setSafeMode(true)
        component.messages.post(28)
        await { ShadowToast.getLatestToast() != null }
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.safemode_widget_error), ShadowToast.getTextOfLatestToast())
        assertEquals(0, component.screenStack.currentType())
    }

    @Test
    fun theWidgetFillsTheWidthInsideTheMarginsWithItsHeightClampedAndSavedAndTheFilledStyleDropsTheMargins() {
        install("com.example.tall", "Tall")
        // 600 px at the test density is above the launcher's largest widget height.
        val tall = provider("com.example.tall", "com.example.tall.Widget", "Tall widget", minHeight = 600)
        val (activity, component) = startHome(1)
        shadowOf(component.widgetManager.widgetHost).setAppWidgetIdToAllocate(3)
        component.widgetManager.addWidget(tall)
        // A width above 0 shows the layout params have been set.
        await { widgetView(activity) != null && widgetView(activity)!!.layoutParams.width > 0 }

        val res = activity.resources
        val margin = res.getDimensionPixelSize(R.dimen.tile_horizontalMargin)
        val maxHeight = res.getDimensionPixelSize(R.dimen.widget_max_resize_height)
        val view = widgetView(activity)!!
        // 1080 is the width homeList lays the list out at; the widget takes that width minus one
        // margin on each side, e.g. a 16 px margin gives 1048.
        assertEquals(1080 - 2 * margin, view.layoutParams.width)
        assertEquals(maxHeight, view.layoutParams.height)
        // The stored height is the clamped height in dp, truncated; e.g. 900 px at density 2.625
        // is 342.857, stored as 342.
        assertEquals((maxHeight / res.displayMetrics.density).toInt(), storedWidgets(component).single().heightDp)

        component.screenStack.openSearch()
        await { component.uiState.isSearchOpen() }
        // Submitting the query runs the "/widgetfilled" command.
        activity.findViewById<CustomSearchView>(R.id.toolbar_search_view)!!.setQuery("/widgetfilled", true)
        await { widgetView(activity)?.layoutParams?.width == 1080 }
        // In the filled style the wrapper has no start margin and the widget takes the full 1080.
        assertEquals(0, ((widgetView(activity)!!.parent as ViewGroup).layoutParams as ViewGroup.MarginLayoutParams).marginStart)
        // The style is saved as 2; the write comes later than the layout, so the test waits for
        // it.
        await { storedWidgets(component).single().marginStyle == 2 }
    }

    @Test
    fun aLongPressInTheEditScreenRemovesTheWidgetAndFreesItsIdAndTheHostListensWhileHomeIsShown() {
        install("com.example.clock", "Clock")
        val clock = provider("com.example.clock", "com.example.clock.Widget", "Clock widget")
        val (activity, component) = startHome(1)
        val host = shadowOf(component.widgetManager.widgetHost)
        // The host listens as soon as the home screen is shown.
        assertTrue(host.isListening)
        host.setAppWidgetIdToAllocate(5)
        component.widgetManager.addWidget(clock)
        await { widgetView(activity) != null }

        component.screenStack.onLongPress()
        // The long press puts the stack at type 6 with the widget still shown.
        await { component.screenStack.currentType() == 6 && widgetView(activity) != null }
        // Back from the favorites picker opened over it, the edit screen still follows the widget slot.
        AddShortcutAction(component).run()
        // dismissTop closes the favorites screen opened just before it.
        component.screenStack.dismissTop()
        await { component.screenStack.currentType() == 6 && widgetView(activity) != null }
        // Sections are emptied and the widget item set to its own value; the wait below passes
        // only if that assignment rebuilds them.
        component.scrollBar.sections.value = emptyList()
        component.repository.widgetHolder.apply { widgetItem = widgetItem }
        await { component.scrollBar.sections.value!!.isNotEmpty() }
        (widgetView(activity)!!.parent as ViewGroup).performLongClick()
        await { storedWidgets(component).isEmpty() && widgetView(activity) == null }
        // Id 5 is freed exactly once.
        assertEquals(listOf(5), WidgetTestSupport.freed)
        assertNull(component.repository.widgetHolder.widgetItem)
        // With no widget the list shows the empty-widget row.
        assertTrue(row(activity, activity.getString(R.string.home_widget_empty)) != null)

        val controller = Robolectric.buildActivity(HomeActivity::class.java, Intent(Intent.ACTION_MAIN)).setup()
        controller.pause().stop()
        // Pausing and stopping a second activity stops the shared host from listening.
        assertFalse(host.isListening)
    }
}
