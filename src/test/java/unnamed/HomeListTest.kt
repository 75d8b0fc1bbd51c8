/*
 * Checks the all-apps list that a swipe up from home opens. Installed apps show with their icons
 * and launch on a tap, and the launcher's own activity is left out. Packages added or removed
 * through LauncherApps callbacks join or leave both the list and the item store, and a locale
 * change relabels the apps. Each test installs its apps before startHome, whose count must equal
 * the records the boot builds.
 */
package unnamed

import android.content.Intent
import android.os.Process
import android.widget.ImageView
import dralalio.launcher.ui.HomeActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import unnamed.HomeTestSupport.install
import unnamed.HomeTestSupport.row
import unnamed.HomeTestSupport.startHome

// Native graphics: LauncherActivityInfo trims labels by their glyphs.
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class HomeListTest {

    @After
    fun tearDown() = HomeTestSupport.reset()

    @Test
    fun installedAppsAreListedWithTheirIconsAndATapLaunchesOne() {
        val alpha = install("com.example.alpha", "Alpha")
        install("com.example.beta", "Beta")
        // Registers the launcher's own HomeActivity as a launcher entry, which the list must not
        // show.
        install("dralalio.launcher", "Launcher", HomeActivity::class.java.name)
        // startHome(2) counts Alpha and Beta only; the launcher's own entry is not recorded.
        val (activity, component) = startHome(2)

        component.screenStack.onSwipeUp()
        HomeTestSupport.await { row(activity, "Alpha") != null && row(activity, "Beta") != null }
        for (label in listOf("Alpha", "Beta")) {
            val icon = row(activity, label)!!.findViewById<ImageView>(dralalio.launcher.R.id.icon_image_view)
            assertNotNull(label, icon!!.drawable)
        }
        assertNull(row(activity, "Launcher"))

        row(activity, "Alpha")!!.performClick()
        // The launch goes through the application, so its shadow records the started intent.
        val started = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals(alpha, started.component)
        assertEquals(Intent.ACTION_MAIN, started.action)
        assertTrue(started.hasCategory(Intent.CATEGORY_LAUNCHER))
        // The launch intent must also carry source bounds, not only the component.
        assertNotNull(started.sourceBounds)
    }

    @Test
    fun anAppThatIsInstalledOrRemovedJoinsOrLeavesTheList() {
        install("com.example.alpha", "Alpha")
        val (activity, component) = startHome(1)
        component.screenStack.onSwipeUp()

        install("com.example.gamma", "Gamma")
        // Installing alone changes nothing shown; the package-added callback is what adds Gamma.
        shadowOf(HomeTestSupport.launcherApps).notifyPackageAdded("com.example.gamma")
        HomeTestSupport.await { row(activity, "Gamma") != null }

        shadowOf(HomeTestSupport.launcherApps).notifyPackageRemoved("com.example.alpha")
        HomeTestSupport.await { row(activity, "Alpha") == null }
        // Only Gamma is left in the store, so the records follow the removal, not just the rows.
        assertEquals(listOf("Gamma"), component.repository.getItemStore().getAll().map { it.title })
    }

    @Test
    fun aLocaleChangeRelabelsTheApps() {
        install("com.example.alpha", "Alpha")
        val (activity, component) = startHome(1)
        component.screenStack.onSwipeUp()
        HomeTestSupport.await { row(activity, "Alpha") != null }

        // The label is read from the activity's nonLocalizedLabel, so the new name is set before
        // the broadcast makes the launcher reload it.
        HomeTestSupport.launcherApps.getActivityList("com.example.alpha", Process.myUserHandle())[0]
            .activityInfo.nonLocalizedLabel = "Alfa"
        RuntimeEnvironment.setQualifiers("fr")
        // The qualifiers change the configuration; the relabel waits on the locale broadcast.
        RuntimeEnvironment.getApplication().sendBroadcast(Intent(Intent.ACTION_LOCALE_CHANGED))
        HomeTestSupport.await { row(activity, "Alfa") != null }
    }
}
