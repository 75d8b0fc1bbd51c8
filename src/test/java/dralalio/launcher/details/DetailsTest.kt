/*
 * Exercises the app details sheet through the real home screen. Each test installs apps through
 * HomeTestSupport, starts home, opens all apps with a swipe up, long-presses the app's row, and
 * builds DetailsActivity from the intent Robolectric recorded. Options in the sheet are found by
 * their text and clicked. The test then checks the intents they start or the titles in the item
 * store. The reset after each test clears the state HomeTestSupport shares between tests.
 */
package dralalio.launcher.details

import android.app.AlertDialog
import android.content.Intent
import android.content.pm.UserInfo
import android.os.UserHandle
import android.os.UserManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import dralalio.launcher.R
import dralalio.launcher.ui.RenameItemInfoActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import unnamed.HomeTestSupport
import unnamed.HomeTestSupport.await
import unnamed.HomeTestSupport.install
import unnamed.HomeTestSupport.row
import unnamed.HomeTestSupport.startHome

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class DetailsTest {

    private val application get() = RuntimeEnvironment.getApplication()

    @After
    fun tearDown() = HomeTestSupport.reset()

    /** Long-presses the app's tile in all apps and opens the details sheet that it starts. */
    private fun openDetails(label: String, apps: Int = 1): DetailsActivity {
        // Alpha is always installed, even when the caller looks up another label. apps goes to
        // startHome, so a test that installs one more app beforehand passes 2.
        install("com.example.alpha", "Alpha")
        val (activity, component) = startHome(apps)
        component.screenStack.onSwipeUp()
        // Rows appear asynchronously after the swipe, so the test polls until the labelled row
        // exists.
        await { row(activity, label) != null }
        row(activity, label)!!.performLongClick()
        // peek leaves the intent in the queue, so nextStartedActivity on the next line can still
        // take it.
        await { shadowOf(application).peekNextStartedActivity() != null }
        val started = shadowOf(application).nextStartedActivity
        assertEquals(DetailsActivity::class.java.name, started.component!!.className)
        // Robolectric records started activities without launching them, so the sheet is built
        // here from the recorded intent.
        return Robolectric.buildActivity(DetailsActivity::class.java, started).setup().get()
    }

    private fun option(details: DetailsActivity, text: Int) {
        val list = details.findViewById<RecyclerView>(R.id.recycler_view)!!
        // Measuring and laying out the list creates its child rows; without this, childCount would
        // be 0 and first() would throw.
        list.measure(0, 0); list.layout(0, 0, 1000, 2000)
        (0 until list.childCount).map { list.getChildAt(it) }
            .first { it.findViewById<TextView>(android.R.id.text1)!!.text == details.getString(text) }.performClick()
    }

    @Test
    fun detailsShowTheAppAndItsUninstallOptionAsksTheSystem() {
        val details = openDetails("Alpha")

        assertEquals("Alpha", details.findViewById<TextView>(R.id.header_text_view)!!.text.toString())
        assertNotNull(details.findViewById<ImageView>(R.id.icon_image_view)!!.drawable)
        // Uninstall hands off to the system with ACTION_DELETE; the scheme-specific part of the
        // data URI is the package name.
        option(details, R.string.details_uninstall)
        val delete = shadowOf(application).nextStartedActivity
        assertEquals(Intent.ACTION_DELETE, delete.action)
        assertEquals("com.example.alpha", delete.data!!.schemeSpecificPart)
    }

    @Test
    fun anAppOfAWorkProfileInQuietModeCanStillBeUninstalled() {
        val users = application.getSystemService(UserManager::class.java)!!
        // Adds user 10 as a managed profile of user 0 and puts it in quiet mode before Bravo is
        // installed for that user.
        shadowOf(users).addProfile(0, 10, "Work", UserInfo.FLAG_MANAGED_PROFILE)
        users.requestQuietModeEnabled(true, UserHandle.of(10))
        install("com.example.bravo", "Bravo", user = UserHandle.of(10))

        // Alpha and Bravo are both installed here, hence apps = 2.
        option(openDetails("Bravo", apps = 2), R.string.details_uninstall)
        assertEquals(Intent.ACTION_DELETE, shadowOf(application).nextStartedActivity.action)
    }

    @Test
    fun renamingStoresACustomLabelAndAnEmptyNameRestoresTheAppsOwn() {
        val details = openDetails("Alpha")
        // Each rename clicks the option, builds RenameItemInfoActivity from the intent the sheet
        // started, and types into the first EditText of the latest dialog.
        fun rename(name: String) {
            option(details, R.string.details_rename)
            HomeTestSupport.await { shadowOf(details).peekNextStartedActivity() != null }
            Robolectric.buildActivity(RenameItemInfoActivity::class.java, shadowOf(details).nextStartedActivity).setup()
            val dialog = ShadowDialog.getLatestDialog() as AlertDialog
            // generateSequence yields the view tree one level at a time and stops at the first
            // level with no children, because ifEmpty turns an empty level into null.
            val input = generateSequence(listOf<android.view.View>(dialog.window!!.decorView)) { views ->
                views.flatMap { v -> if (v is android.view.ViewGroup) (0 until v.childCount).map { v.getChildAt(it) } else emptyList() }.ifEmpty { null }
            }.flatten().filterIsInstance<EditText>().first()
            input.setText(name)
            // The name is stored asynchronously after confirming, which is why the title checks
            // below poll.
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        }
        val home = HomeTestSupport
        rename("My Alpha")
        // The component is taken from the details activity so the item store can be read directly.
        val component = dralalio.launcher.core.LauncherApplication.obtainComponent(details)
        home.await { component.repository.getItemStore().getAll().single().title == "My Alpha" }
        // An empty name must remove the custom label, so the stored title falls back to the app's
        // own label, Alpha.
        rename("")
        home.await { component.repository.getItemStore().getAll().single().title == "Alpha" }
    }
}
