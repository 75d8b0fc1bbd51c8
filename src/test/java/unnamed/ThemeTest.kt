/*
 * Checks how the theme manager follows the wallpaper and the background setting. A
 * WallpaperManager shadow derives colours from the stored bitmap. Setting a solid bitmap and
 * broadcasting a wallpaper change then drives the theme manager's base colour, its dark-text flag
 * and AppCompat's default night mode. Other tests cover the background dialog, the wallpaper
 * picker and tap messages, and the large button on the edit screen.
 */
package unnamed

import android.app.WallpaperColors
import android.app.WallpaperManager
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Point
import android.preference.PreferenceManager
import androidx.appcompat.app.AppCompatDelegate
import androidx.appcompat.widget.Toolbar
import androidx.test.platform.app.InstrumentationRegistry
import com.google.android.material.floatingactionbutton.FloatingActionButton
import dralalio.launcher.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowWallpaperManager
import unnamed.HomeTestSupport.await
import unnamed.HomeTestSupport.startHome
import kotlin.math.abs

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = [ThemeTest.WallpaperColorsShadow::class])
class ThemeTest {

    /** Robolectric's wallpaper manager keeps the bitmap set; the system would give its colours. */
    @Implements(WallpaperManager::class)
    class WallpaperColorsShadow : ShadowWallpaperManager() {
        /**
         * Robolectric routes WallpaperManager.getWallpaperColors to this method; with no bitmap
         * set it returns null.
         */
        @Implementation
        protected fun getWallpaperColors(which: Int): WallpaperColors? =
            getBitmap(which)?.let { WallpaperColors.fromBitmap(it) }
    }

    @After
    fun tearDown() = HomeTestSupport.reset()

    private val app get() = RuntimeEnvironment.getApplication()

    private fun setWallpaper(color: Int) {
        // A 64 by 64 bitmap of one colour gives WallpaperColors a single colour to extract.
        val bitmap = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888).apply { eraseColor(color) }
        WallpaperManager.getInstance(app).setBitmap(bitmap)
        // setBitmap only stores the bitmap in the shadow; the WALLPAPER_CHANGED broadcast is what
        // receivers of that action see.
        app.sendBroadcast(Intent(Intent.ACTION_WALLPAPER_CHANGED))
    }

    /**
     * Compares red, green and blue and ignores alpha; each channel may differ by at most 12. For
     * 0xFF2050C0 against 0xFF2A4CC4 the differences are 10, 4 and 4, so the colours count as near.
     */
    private fun near(expected: Int, actual: Int) =
        listOf(16, 8, 0).all { abs((expected shr it and 0xFF) - (actual shr it and 0xFF)) <= 12 }

    @Test
    fun aSolidWallpaperTintsTheToolbarALightOneDarkensTheTextAndADarkOneTurnsNightOn() {
        val (activity, component) = startHome(0)
        val blue = 0xFF2050C0.toInt()
        setWallpaper(blue)
        // Colour extraction may shift the colour a little, so the base colour is compared with
        // near rather than for equality.
        await { near(blue, component.themeManager.currentTheme.baseColor()) }
        ShadowLooper.idleMainLooper()
        val toolbar = activity.findViewById<Toolbar>(R.id.toolbar)!!
        assertTrue(near(blue, toolbar.backgroundTintList!!.defaultColor))
        assertFalse(component.themeManager.isDarkText)

        // A light cream wallpaper must turn dark text on while night mode stays FOLLOW_SYSTEM; a
        // near-black one must switch night mode to YES and turn dark text off again.
        setWallpaper(0xFFF4F0C0.toInt())
        await { component.themeManager.isDarkText }
        assertEquals(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM, AppCompatDelegate.getDefaultNightMode())

        setWallpaper(0xFF101010.toInt())
        await { AppCompatDelegate.getDefaultNightMode() == AppCompatDelegate.MODE_NIGHT_YES }
        assertFalse(component.themeManager.isDarkText)
    }

    @Test
    fun nightModeFollowsTheBackgroundSettingAndItsDialog() {
        // The background mode is written before startHome, so the night mode applied at start-up
        // comes from it; value 2 must give NIGHT_YES.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
            .putInt("dralalio.launcher.key.DARK_BACKGROUND_MODE", 2).commit()
        val (activity, component) = startHome(0)
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode())

        component.themeManager.showBackgroundDialog(activity)
        // The second choice is "Light".
        HomeTestSupport.chooseInDialog(1)
        assertEquals(AppCompatDelegate.MODE_NIGHT_NO, AppCompatDelegate.getDefaultNightMode())
    }

    @Test
    fun message17AsksForAWallpaperPickerAndMessage40ForwardsATapToTheWallpaper() {
        val (activity, component) = startHome(0)
        component.messages.post(17)
        ShadowLooper.idleMainLooper()
        val started = shadowOf(app).nextStartedActivity
        // The picker intent is accepted either directly or wrapped in a chooser's EXTRA_INTENT.
        val picker = if (started.action == Intent.ACTION_CHOOSER)
            started.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!! else started
        assertEquals(Intent.ACTION_SET_WALLPAPER, picker.action)

        // Message 40 carries a Point; its coordinates must reach the wallpaper as a tap command
        // bound to the activity's window token.
        component.messages.post(40, Point(120, 340))
        ShadowLooper.idleMainLooper()
        val shadow = Shadow.extract<ShadowWallpaperManager>(WallpaperManager.getInstance(app))
        val tap = shadow.wallpaperCommandRecords.last()
        assertEquals(WallpaperManager.COMMAND_TAP, tap.action)
        assertEquals(120 to 340, tap.x to tap.y)
        assertEquals(activity.window.decorView.windowToken, tap.windowToken)
    }

    @Test
    fun theLargeButtonFollowsTheModeShownAndItsTapLeavesTheEditScreen() {
        val (activity, component) = startHome(0)
        val fab = activity.findViewById<FloatingActionButton>(R.id.large_fab)!!
        assertFalse(fab.isOrWillBeShown)

        // As from the settings' hidden apps row: the home screen resumes on the edit screen.
        component.layoutManager.enterEditHomeScreen()
        // Pausing and resuming after enterEditHomeScreen matches a return from settings; the
        // button's shown state is checked only after that resume.
        InstrumentationRegistry.getInstrumentation().run { callActivityOnPause(activity); callActivityOnResume(activity) }
        ShadowLooper.idleMainLooper()
        assertTrue(fab.isOrWillBeShown)
        assertEquals(activity.getString(R.string.edit_favorites_title), component.toolbarModel.title.value.toString())

        // Tapping the button must hide it and return the stack to type 0.
        fab.performClick()
        ShadowLooper.idleMainLooper()
        assertFalse(fab.isOrWillBeShown)
        assertEquals(0, component.screenStack.currentType())
    }
}
