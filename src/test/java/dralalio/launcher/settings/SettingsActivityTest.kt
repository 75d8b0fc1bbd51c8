/*
 * Runs SettingsActivity under Robolectric and checks what each row of its settings list does: open
 * a sub-screen, show a dialog, change a preference, finish to act on the home screen, or start
 * another activity. Rows are found by their first text after list() lays the RecyclerView out at
 * 1080×20000 so every row becomes a child, and click() idles the main looper afterwards so the
 * result is in place before the asserts. Tests that need the launcher start a home screen first
 * through HomeTestSupport. The font test also serves picked files through FilesProvider, a content
 * provider over a temporary folder named in its companion.
 */
package dralalio.launcher.settings

import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.provider.OpenableColumns
import android.view.View
import android.widget.TextView
import java.io.File
import org.robolectric.shadows.ShadowToast
import android.view.ViewGroup
import android.webkit.WebView
import dralalio.launcher.purchase.ui.PurchaseProActivity
import dralalio.launcher.ui.WebViewActivity
import dralalio.launcher.util.SwitchCaseException
import org.junit.Assert.assertThrows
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
        // Idling first lets pending list updates land before the list is measured.
        ShadowLooper.idleMainLooper()
        val list = activity.findViewById<RecyclerView>(R.id.settings_recycler)!!
        // An exact 20000 px height is tall enough that every settings row is laid out and appears
        // as a child.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 20000)
        return list
    }

    private fun rows(activity: SettingsActivity): List<String> {
        val list = list(activity)
        // Only each row's first text, its title, is kept; rows with no text would make first()
        // throw.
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
        // The first back only leaves the About screen, so the activity is not finishing yet.
        assertFalse(activity.isFinishing)
        assertTrue(rows(activity).contains("Icon pack"))
        activity.onBackPressed()
        // From the top list, back finishes the activity.
        assertTrue(activity.isFinishing)
    }

    private fun dialogTexts(): List<String> {
        ShadowLooper.idleMainLooper()
        // Reads every text in the latest dialog's window, after idling so the dialog is shown.
        return HomeTestSupport.texts(ShadowDialog.getLatestDialog().window!!.decorView)
    }

    @Test
    fun preferencesWithADialogShowIt() {
        // A home screen is started so the rows that depend on the launcher component have it.
        HomeTestSupport.startHome(0)
        val activity = start().get()
        // Maps each row's title to a text its dialog must contain.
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
            // "Usage statistics" sits under About, so the loop enters About before it and goes
            // back after, leaving the top list for the next row.
            if (row == "Usage statistics") click(activity, "About")
            click(activity, row)
            assertTrue(row, text in dialogTexts())
            ShadowDialog.getLatestDialog().dismiss()
            if (row == "Usage statistics") activity.onBackPressed()
        }
        // Showing and dismissing the dialogs never closed settings.
        assertFalse(activity.isFinishing)
    }

    @Test
    fun preferencesThatActOnTheHomeScreenCloseSettingsAndReachIt() {
        val (_, component) = HomeTestSupport.startHome(0)
        // Each row gets a fresh SettingsActivity, since the click is expected to finish it.
        fun open(row: String): SettingsActivity {
            val activity = start().get()
            click(activity, row)
            assertTrue(row, activity.isFinishing)
            ShadowLooper.idleMainLooper()
            return activity
        }
        open("Widgets")
        // The screen mode is checked by class name only, so the test needs no access to those
        // classes.
        assertEquals("PrimaryWidgetPreviewScreen", component.layoutManager.screenMode.javaClass.simpleName)
        // popAll resets the home stack so each row starts from the same state.
        component.screenStack.popAll()
        open("Hidden apps")
        assertEquals("EditHomeScreen", component.layoutManager.screenMode.javaClass.simpleName)
        component.screenStack.popAll()
        open("Add a shortcut")
        assertEquals("AddFavoritesToolbarScreen", component.screenStack.currentScreen().javaClass.simpleName)
        component.screenStack.popAll()
        open("Music category")
        assertEquals("MediaItemList", component.screenStack.currentScreen().javaClass.simpleName)
        component.screenStack.popAll()
        // For this row only the finishing is checked.
        open("Custom category")

        // The flag is stored before the row is opened; its dialog is expected to have a line
        // ending in "in review".
        component.preferences.edit().putBoolean("dralalio.launcher.key.NEW_YEAR_SPECIAL", true).apply()
        open("New year special")
        assertTrue(dialogTexts().any { it.endsWith("in review") })
    }

    @Test
    fun theBlackThemeSwitchAndFeedbackRows() {
        val activity = start().get()
        val component = LauncherApplication.obtainComponent(activity)
        // The switch writes the preference and also changes the theme the settings use.
        click(activity, "Black dark theme")
        assertTrue(component.preferences.getBoolean("dralalio.launcher.key.USE_BLACK_AS_DARK_THEME", false))
        assertEquals(R.style.SettingsTheme_Black, component.themeManager.settingsThemeRes)

        click(activity, "About")
        click(activity, "Send feedback")
        val chooser = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        // Feedback is sent through a chooser rather than a fixed app.
        assertEquals(android.content.Intent.ACTION_CHOOSER, chooser.action)
    }

    @Test
    fun actionRowsAskForLocationOpenTheProScreenAndTheHelpPages() {
        val app = shadowOf(RuntimeEnvironment.getApplication())
        val activity = start().get()
        val component = LauncherApplication.obtainComponent(activity)

        click(activity, "Location access")
        assertTrue(android.Manifest.permission.ACCESS_COARSE_LOCATION in
            shadowOf(activity).lastRequestedPermission.requestedPermissions)
        click(activity, "Weather location")
        assertTrue("Weather location" in dialogTexts())
        ShadowDialog.getLatestDialog().dismiss()
        click(activity, "Get Pro")
        // Get Pro starts PurchaseProActivity.
        assertEquals(PurchaseProActivity::class.java.name, app.nextStartedActivity.component!!.className)

        click(activity, "About")
        // Each help row is paired with the web view type its intent must carry.
        val pages = mapOf("Tips" to 4, "Frequently asked questions" to 3, "Privacy policy" to 1,
            "Terms of use" to 2, "Open source licenses" to 5)
        // Clicks each row in map order and takes the activity it started, so every click is
        // checked against its own intent.
        val started = pages.mapValues { (row, _) ->
            click(activity, row)
            app.nextStartedActivity
        }
        for ((row, type) in pages) {
            assertEquals(row, WebViewActivity::class.java.name, started[row]!!.component!!.className)
            assertEquals(row, type, started[row]!!.getIntExtra(WebViewActivity.INTENT_EXTRA_WEB_VIEW_TYPE, -1))
        }
        // The terms page is started from the very intent the row sent.
        val terms = Robolectric.buildActivity(WebViewActivity::class.java, started["Terms of use"]).setup().get()
        val webView = terms.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as WebView
        // The page is loaded as data with a base URL, and its text must contain "without
        // warranty".
        assertTrue(shadowOf(webView).lastLoadDataWithBaseURL.data.contains("without warranty"))

        // A value with no matching branch makes clickedAction throw SwitchCaseException.
        assertThrows(SwitchCaseException::class.java) { component.settings.clickedAction.value = 99 }
    }

    @Test
    fun homeMessagesThirteenAndFourteenOpenThePrivacyAndTermsPages() {
        val (_, component) = HomeTestSupport.startHome(0)
        val app = shadowOf(RuntimeEnvironment.getApplication())
        // Message 13 opens type 1 and 14 opens type 2, the same types the Privacy policy and Terms
        // of use rows use above.
        for ((what, type) in listOf(13 to 1, 14 to 2)) {
            component.messages.post(what)
            // The message is handled later, so the test waits for a started activity before
            // reading it.
            await { app.peekNextStartedActivity() != null }
            // nextStartedActivity consumes the intent, so the next loop pass sees only its own.
            assertEquals(type, app.nextStartedActivity.getIntExtra(WebViewActivity.INTENT_EXTRA_WEB_VIEW_TYPE, -1))
        }
    }

    /** Describes the files of a test's temporary folder by name, as a document picker would. */
    class FilesProvider : ContentProvider() {
        override fun onCreate() = true
        /**
         * The file is looked up by the URI's last path segment inside the folder in files.
         */
        private fun file(uri: Uri) = File(files, uri.lastPathSegment!!)
        override fun query(uri: Uri, projection: Array<out String>?, selection: String?,
            selectionArgs: Array<out String>?, sortOrder: String?): Cursor =
            MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE)).apply {
                addRow(arrayOf<Any>(uri.lastPathSegment!!, file(uri).length()))
            }
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?) = 0

        companion object {
            /**
             * Must be set before the provider is queried, or reading it throws.
             */
            lateinit var files: File
        }
    }

    private fun pickFont(activity: SettingsActivity, file: File) {
        click(activity, "Font")
        // The second choice in the Font dialog asks for a file.
        HomeTestSupport.chooseInDialog(1)
        val request = shadowOf(activity).nextStartedActivityForResult
        // The request has to come back with this code for the activity to take the result.
        assertEquals(5404, request.requestCode)
        assertEquals(Intent.ACTION_GET_CONTENT, request.intent.action)
        val uri = Uri.parse("content://files.test/" + file.name)
        // Reads of the URI return the file's bytes, so the activity can load the font from it.
        shadowOf(activity.contentResolver).registerInputStreamSupplier(uri) { file.inputStream() }
        // Delivers the pick as a successful result carrying the file's URI.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(uri))
        ShadowLooper.idleMainLooper()
    }

    @Test
    fun aPickedFontIsCheckedAppliedToTheLauncherAndReset() {
        FilesProvider.files = kotlin.io.path.createTempDirectory().toFile()
        Robolectric.setupContentProvider(FilesProvider::class.java, "files.test")
        // A real font file is copied from Robolectric's native font folder under a new name.
        val font = File(System.getProperty("robolectric.nativeruntime.fontdir")!!).walk()
            .first { it.name == "NotoSansTagalog-Regular.ttf" }
            .copyTo(File(FilesProvider.files, "Tagalog.ttf"))
        // Named like a font but holding plain text, so loading it fails.
        val notAFont = File(FilesProvider.files, "notes.ttf").apply { writeText("not a font") }
        HomeTestSupport.install("com.example.alpha", "Alpha")
        val (home, component) = HomeTestSupport.startHome(1)
        val activity = start().get()

        pickFont(activity, notAFont)
        // An invalid file shows an error toast and leaves no custom font.
        assertEquals(activity.getString(R.string.error_font_invalid), ShadowToast.getTextOfLatestToast())
        assertFalse(component.fontManager.hasCustomFont())

        pickFont(activity, font)
        assertTrue(component.fontManager.hasCustomFont())
        val list = list(activity)
        // The Font row shows the file's name without its extension as its second text.
        assertTrue((0 until list.childCount).any { HomeTestSupport.texts(list.getChildAt(it)).take(2) == listOf("Font", "Tagalog") })
        val typeface = component.fontManager.getTypeface()!!
        // The home screen is built anew, and its app labels are in the picked font.
        await { component.dialogQueue.attachedActivity.let { it != null && it !== home } }
        val newHome = component.dialogQueue.attachedActivity!!
        component.screenStack.onSwipeUp()
        await { HomeTestSupport.row(newHome, "Alpha") != null }
        val label = HomeTestSupport.row(newHome, "Alpha")!!
            .findViewById<TextView>(R.id.header_text_view)!!
        // The label holds the very Typeface instance the font manager returns.
        assertTrue(label.typeface === typeface)

        click(activity, "Font")
        // The first choice resets to no custom font.
        HomeTestSupport.chooseInDialog(0)
        assertFalse(component.fontManager.hasCustomFont())
        assertEquals(null, component.fontManager.getTypeface())
    }

    @Test
    fun temperatureUnitsAndIconSizeAreStoredAndTheHomeScreenFollowsTheIconSize() {
        // Alpha is installed before startHome runs, which is given 1.
        val (home, component) = HomeTestSupport.startHome(1.also { HomeTestSupport.install("com.example.alpha", "Alpha") })
        val activity = start().get()
        val prefs = component.preferences
        // Metric units are switched on first so the choice below has something to change.
        prefs.edit().putBoolean("dralalio.launcher.key.USE_METRIC_UNITS", true).apply()

        click(activity, "Temperature units")
        // The second choice turns metric units off, and WeatherProvider reads the same preference.
        HomeTestSupport.chooseInDialog(1)
        assertFalse(prefs.getBoolean("dralalio.launcher.key.USE_METRIC_UNITS", true))
        assertFalse(dralalio.launcher.weather.WeatherProvider.usesMetricUnits(prefs))

        click(activity, "Icon size")
        HomeTestSupport.chooseInDialog(5)
        // The chosen index 5 is stored as the icon size type.
        assertEquals(5, prefs.getInt("dralalio.launcher.key.ICON_SIZE_TYPE", -1))
        val size = component.iconLoader.getIconSizePixels(5)
        // The loader's current size equals the pixel size for type 5.
        assertEquals(size, component.iconLoader.iconSize)
        // Changing the icon size is expected to rebuild home, so the new activity is awaited
        // before checking the icon.
        await { component.dialogQueue.attachedActivity.let { it != null && it !== home } }
        val newHome = component.dialogQueue.attachedActivity!!
        component.screenStack.onSwipeUp()
        await { HomeTestSupport.row(newHome, "Alpha") != null }
        val icon = HomeTestSupport.row(newHome, "Alpha")!!.findViewById<View>(R.id.icon_image_view)!!
        // The icon on the rebuilt home uses the new size as its width.
        assertEquals(size, icon.layoutParams.width)
    }
}
