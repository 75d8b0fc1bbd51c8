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
import org.robolectric.shadows.ShadowLooper
import unnamed.HomeTestSupport

@RunWith(RobolectricTestRunner::class)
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
}
