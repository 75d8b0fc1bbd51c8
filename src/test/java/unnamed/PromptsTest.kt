/*
 * Checks the prompts the home screen shows as rows. The first two tests wait for a prompt row by
 * its title, check that it offers the expected button, tap it and read the intent Robolectric
 * recorded as started. The last test posts message 9 for feedback and submits the "/dumpusage"
 * search command, reading the intent wrapped in each started one.
 */
package unnamed

import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import dralalio.launcher.R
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
import unnamed.HomeTestSupport.row
import unnamed.HomeTestSupport.startHome

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PromptsTest {

    private val application get() = RuntimeEnvironment.getApplication()

    @After
    fun tearDown() = HomeTestSupport.reset()

    /** Taps the prompt whose title is [title], which shows the button [button]. */
    private fun tapPrompt(activity: HomeActivity, title: String, button: String) {
        // The row may appear only after posted work runs, so the lookup waits before the button
        // text is asserted.
        await { row(activity, title) != null }
        assertTrue(button in HomeTestSupport.texts(row(activity, title)!!))
        row(activity, title)!!.performClick()
    }

    /**
     * The untranslated app name fills the placeholder in both prompt titles.
     */
    private fun appName() = application.getString(R.string.app_name_untranslated)

    @Test
    fun whileAnotherHomeAppIsTheDefaultThePromptOpensTheHomeChooser() {
        val other = ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "com.example.home"; name = "Home" } }
        // Registering a ResolveInfo for the MAIN/HOME intent makes another package resolve as a
        // home app, which is the condition for this prompt.
        shadowOf(application.packageManager).addResolveInfoForIntent(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME), other)
        val (activity, _) = startHome(0)

        tapPrompt(activity, application.getString(R.string.whichHomeApplicationNamed, appName()), application.getString(android.R.string.ok))
        val chooser = shadowOf(application).nextStartedActivity
        assertEquals(Intent.ACTION_MAIN, chooser.action)
        assertTrue(chooser.hasCategory(Intent.CATEGORY_HOME))
    }

    @Test
    fun theUpdatePromptShowsAsTheGateDecidesAndOpensTheStore() {
        val (activity, _) = startHome(0)

        tapPrompt(activity, application.getString(R.string.update_prompt_title, appName()), application.getString(R.string.update_prompt_positive))
        val store = shadowOf(application).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, store.action)
        // Only the package name's presence in the data is checked, so any store URI that carries
        // it passes.
        assertTrue(store.dataString!!.contains(application.packageName))
    }

    @Test
    fun feedbackStartsAMailAndTheUsageDumpIsSent() {
        val (activity, component) = startHome(0)

        component.messages.post(9)
        await { shadowOf(application).peekNextStartedActivity() != null }
        // The mail intent is not the started one; it is carried in the started intent's
        // EXTRA_INTENT, as with a chooser.
        val mail = shadowOf(application).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SENDTO, mail.action)
        assertEquals("mailto", mail.data!!.scheme)

        // With one logged event before the dump, its line must read exactly ": 1" after the event
        // name.
        component.analytics.logEvent("hsi_open_settings")
        component.screenStack.openSearch()
        await { component.uiState.isSearchOpen() }
        activity.findViewById<dralalio.launcher.util.CustomSearchView>(R.id.toolbar_search_view)!!.setQuery("/dumpusage", true)
        // The dump is read straight after submitting, with no await, so the command must start its
        // activity during setQuery.
        val dump = shadowOf(application).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, dump.action)
        assertTrue(dump.getStringExtra(Intent.EXTRA_TEXT)!!.contains("hsi_open_settings: 1"))
    }
}
