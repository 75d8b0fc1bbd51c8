package dralalio.launcher.settings

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import dralalio.launcher.R
import dralalio.launcher.core.LauncherApplication
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import unnamed.HomeTestSupport
import unnamed.HomeTestSupport.await

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SettingsActivityTest {

    @After
    fun tearDown() = HomeTestSupport.reset()

    private fun start(): ActivityController<SettingsActivity> =
        Robolectric.buildActivity(SettingsActivity::class.java).setup()

    private fun list(activity: SettingsActivity): RecyclerView {
        ShadowLooper.idleMainLooper()
        val list = activity.findViewById<RecyclerView>(R.id.settings_recycler)!!
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 20000)
        return list
    }

    private fun rows(activity: SettingsActivity): List<String> {
        val list = list(activity)
        return (0 until list.childCount).map { HomeTestSupport.texts(list.getChildAt(it)).first() }
    }

    private fun click(activity: SettingsActivity, text: String) {
        val list = list(activity)
        (0 until list.childCount).map { list.getChildAt(it) }
            .first { HomeTestSupport.texts(it).first() == text }.performClick()
        ShadowLooper.idleMainLooper()
    }

    @Test
    fun settingsListPreferencesAndBackLeavesTheAboutScreenFirst() {
        val activity = start().get()

        assertTrue(rows(activity).containsAll(listOf("Icon pack", "Icon size", "Font", "Temperature units", "About")))
        click(activity, "About")
        assertTrue(rows(activity).containsAll(listOf("Tips", "Terms of use", "Open source licenses")))

        activity.onBackPressed()
        assertFalse(activity.isFinishing)
        assertTrue(rows(activity).contains("Icon pack"))
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    private fun dialogTexts(): List<String> {
        ShadowLooper.idleMainLooper()
        return HomeTestSupport.texts(ShadowDialog.getLatestDialog().window!!.decorView)
    }

    @Test
    fun preferencesWithADialogShowIt() {
        HomeTestSupport.startHome(0)
        val activity = start().get()
        val dialogs = mapOf(
            "Usage statistics" to "Usage statistics",
            "Background color" to "Background color",
            "Text color on wallpaper" to "Text color on wallpaper",
            "Font" to "Custom font",
            "Temperature units" to "Temperature units",
            "Icon size" to "Icon size",
            "Search button" to "The search button opens the search app of your phone.",
            "Icon pack" to "No icon packs are installed. Search the store for one?")
        for ((row, text) in dialogs) {
            if (row == "Usage statistics") click(activity, "About")
            click(activity, row)
            assertTrue(row, text in dialogTexts())
            ShadowDialog.getLatestDialog().dismiss()
            if (row == "Usage statistics") activity.onBackPressed()
        }
        assertFalse(activity.isFinishing)
    }

    @Test
    fun preferencesThatActOnTheHomeScreenCloseSettingsAndReachIt() {
        val (_, component) = HomeTestSupport.startHome(0)
        fun open(row: String): SettingsActivity {
            val activity = start().get()
            click(activity, row)
            assertTrue(row, activity.isFinishing)
            ShadowLooper.idleMainLooper()
            return activity
        }
        open("Widgets")
        assertEquals("PrimaryWidgetPreviewScreen", component.layoutManager.screenMode.javaClass.simpleName)
        component.screenStack.popAll()
        open("Hidden apps")
        assertEquals("EditHomeScreen", component.layoutManager.screenMode.javaClass.simpleName)
        component.screenStack.popAll()
        open("Add a shortcut")
        assertEquals("AddFavoritesToolbarScreen", component.screenStack.currentScreen().javaClass.simpleName)
        component.screenStack.popAll()
        open("Music category")
        assertEquals("EditAppAction", component.screenStack.currentScreen().javaClass.simpleName)
        component.screenStack.popAll()
        open("Custom category")

        component.preferences.edit().putBoolean("dralalio.launcher.key.NEW_YEAR_SPECIAL", true).apply()
        open("New year special")
        assertTrue(dialogTexts().any { it.endsWith("in review") })
    }

    @Test
    fun theBlackThemeSwitchAndFeedbackRows() {
        val activity = start().get()
        val component = LauncherApplication.obtainComponent(activity)
        click(activity, "Black dark theme")
        assertTrue(component.preferences.getBoolean("dralalio.launcher.key.USE_BLACK_AS_DARK_THEME", false))
        assertEquals(R.style.SettingsTheme_Black, component.themeManager.settingsThemeRes)

        click(activity, "About")
        click(activity, "Send feedback")
        val chooser = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals(android.content.Intent.ACTION_CHOOSER, chooser.action)
    }
}
