/*
 * Keeps the launcher's theme in step with the wallpaper and the user's preferences. It loads a
 * palette from the current wallpaper off the main thread and stores the colour and the wallpaper's
 * dark-background and dark-text flags in shared preferences. Those flags, combined with the user's
 * chosen modes, are mapped to an AppCompat night mode and to style resources. Construction
 * registers the object for release, reads the stored flags and applies the night mode, and once
 * wallpaperManager is assigned it starts the first palette load. Theme changes reach observers
 * through themeData, while the preference dialogs write modes and re-run the same night-mode and
 * text logic.
 */
package unnamed

import android.app.Activity
import android.app.WallpaperManager
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration.UI_MODE_NIGHT_MASK
import android.content.res.Configuration.UI_MODE_NIGHT_YES
import android.graphics.Point
import android.graphics.Rect
import android.os.IBinder
import android.util.DisplayMetrics
import android.util.Log
import android.view.WindowManager
import android.widget.Toast
import androidx.annotation.ArrayRes
import androidx.appcompat.app.AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM
import androidx.appcompat.app.AppCompatDelegate.MODE_NIGHT_NO
import androidx.appcompat.app.AppCompatDelegate.MODE_NIGHT_YES
import androidx.appcompat.app.AppCompatDelegate.setDefaultNightMode
import androidx.core.app.ActivityOptionsCompat
import androidx.lifecycle.MutableLiveData
import dralalio.launcher.R
import dralalio.launcher.core.AppComponent
import dralalio.launcher.core.Releasable
import dralalio.launcher.ui.HomeActivity
import dralalio.launcher.util.SwitchCaseException
import dralalio.launcher.util.LauncherUtils.backgroundExecutor
import dralalio.launcher.util.LauncherUtils.isApi24OrLater
import dralalio.launcher.util.LauncherUtils.isApi27OrLater
import dralalio.launcher.util.LauncherUtils.isApi28OrLater
import dralalio.launcher.util.LauncherUtils.isApi29OrLater
import dralalio.launcher.util.LauncherUtils.isRtl
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.list.listItemsSingleChoice
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Open so a subclass can override refreshWallpaper and onWallpaperUpdated; create picks this class
 * or WallpaperColorsWatcher by API level.
 */
open class ColorAndWPManager(val launcher: AppComponent) : Releasable {
   private val context = launcher.appContext
   private val prefs = launcher.preferences
   /**
    * Starts from the colour last saved by checkWallpaperUpdate, or a default when none is stored;
    * only setCurrentTheme changes it.
    */
   var currentTheme = PaletteColor.fromPrefs(prefs) ?: PaletteColor.defaultFor(context)
      private set
   /**
    * Observed theme; checkWallpaperUpdate and showDarkTextDialog re-post the same value here so
    * observers reapply styles after darkText changes.
    */
   val themeData = MutableLiveData<PaletteColor>()
   private val themeEventLiveData = MutableLiveData<PaletteColor>()
   /**
    * Read from preferences in the first init and again whenever readUseBlackTheme is called; it
    * selects the Black variants of the style resources below.
    */
   private var useBlackTheme = true
   private var darkText = false

   /**
    * Property initializers and init blocks run in declaration order, so this block runs before
    * wallpaperManager is assigned; it only reads flags stored by earlier palette loads.
    */
   init {
      launcher.addReleasable(this)
      readUseBlackTheme()
      applyNightMode()
      updateDarkText()
   }

   fun readUseBlackTheme() {
      useBlackTheme = prefs.getBoolean(KEY_USE_BLACK_AS_DARK, false)
   }

   private fun applyNightMode() {
      // In system mode the stored wallpaper flag wins: a dark wallpaper forces night, otherwise
      // API 28+ follows the system setting and older versions stay in day mode. For example, a
      // stored flag of false on API 27 gives MODE_NIGHT_NO. Any other stored integer throws.
      val mode = when (darkBackgroundMode) {
         PREF_DARK_BACKGROUND_MODE_SYSTEM -> {
            if (readDarkBackground()) MODE_NIGHT_YES else {
               if (isApi28OrLater) MODE_NIGHT_FOLLOW_SYSTEM else MODE_NIGHT_NO
            }
         }
         PREF_DARK_BACKGROUND_MODE_DAY -> MODE_NIGHT_NO
         PREF_DARK_BACKGROUND_MODE_NIGHT -> MODE_NIGHT_YES
         else -> throw SwitchCaseException(darkBackgroundMode)
      }
      // Sets the process-wide AppCompat default night mode.
      setDefaultNightMode(mode)
   }

   open fun refreshWallpaper() {
      checkWallpaperUpdate(false)
   }

   private fun updateDarkText() {
      // System mode uses the dark-text flag saved from the last wallpaper palette, while day and
      // night fix it to false and true; an unknown stored integer throws SwitchCaseException.
      darkText = when (darkTextMode) {
         PREF_DARK_TEXT_MODE_SYSTEM -> readDarkText()
         PREF_DARK_TEXT_MODE_DAY -> false
         PREF_DARK_TEXT_MODE_NIGHT -> true
         else -> throw SwitchCaseException(darkTextMode)
      }
   }

   val isDarkText get() = darkText

   val settingsThemeRes get() = if (useBlackTheme) R.style.SettingsTheme_Black else R.style.SettingsTheme
   /**
    * Picks one of four home styles from the two flags; for example, black theme with dark text
    * gives BaseHomeTheme_Extras_Colors_DarkText_Black.
    */
   val themeResId get() = if (useBlackTheme) {
      if (darkText) R.style.BaseHomeTheme_Extras_Colors_DarkText_Black else R.style.BaseHomeTheme_Extras_Colors_Black
   } else {
      if (darkText) R.style.BaseHomeTheme_Extras_Colors_DarkText else R.style.BaseHomeTheme_Extras_Colors
   }

   fun suggestWallpaperDimensions() {
      // Runs on backgroundExecutor, off the caller's thread; getRealSize gives the full screen
      // size including system decorations, and a SecurityException from the wallpaper service is
      // reported instead of propagated.
      backgroundExecutor.execute {
         val manager = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
         val point = Point()
         manager.defaultDisplay.getRealSize(point)

         try {
            wallpaperManager.suggestDesiredDimensions(point.x, point.y)
         } catch (e: SecurityException) {
            logException(e)
         }
      }
   }

   val detailsThemeRes get() = if (useBlackTheme) R.style.DetailsTheme_Black else R.style.DetailsTheme

   fun setCurrentTheme(theme: PaletteColor) {
      // Pushes the new theme to themeData only when observers currently hold the old currentTheme;
      // if themeData holds another value, only currentTheme and the event stream change.
      val dispatchThemeUpdate = themeData.value == currentTheme
      currentTheme = theme
      themeEventLiveData.value = theme
      if (dispatchThemeUpdate) {
         updateTheme(theme)
      }
   }

   fun checkWallpaperUpdate(forceReload: Boolean) {
      // Read before launching, so the loader compares against the id stored at call time.
      val lastWallpaperId = readWallpaperId()
      launcher.launch {
         // Palette extraction runs on Dispatchers.Default; a null result ends the coroutine
         // without touching preferences or themes.
         val p = withContext(Dispatchers.Default) {
            WallpaperPaletteLoader(this@ColorAndWPManager, context, forceReload, lastWallpaperId).loadPalette()
         } ?: return@launch

         val e = prefs.edit()
         e.putInt(KEY_WALLPAPER_ID, p.wallpaperId)
         p.color.writeTo(e)

         // Only flags that differ from the stored ones are written, and each change triggers just
         // its own follow-up: night mode for the background flag, text style for the text flag.
         var updateNightMode = false
         if (readDarkBackground() != p.dimmed) {
            e.putBoolean(KEY_WALLPAPER_DARK_BACKGROUND, p.dimmed)
            updateNightMode = true
         }

         var updateText = false
         if (readDarkText() != p.dark) {
            e.putBoolean(KEY_WALLPAPER_DARK_TEXT, p.dark)
            updateText = true
         }

         // apply() updates the in-memory preferences at once, so applyNightMode and
         // updateDarkText, which read these flags back, already see the new values.
         e.apply()
         if (updateNightMode) applyNightMode()
         if (updateText) {
            updateDarkText()
            // Re-posts the unchanged theme so observers rebuild with the new themeResId before the
            // new colour is set below.
            themeData.value = currentTheme
         }

         setCurrentTheme(p.color)
      }
   }

   fun updateTheme(theme: PaletteColor) {
      // Skips equal values so observers are not notified again for the same theme.
      if (theme != themeData.value) themeData.value = theme
   }

   /**
    * Delegates to the overridable hook, which does nothing in this class.
    */
   override fun release() {
      onWallpaperUpdated()
   }

   /**
    * Below API 24 there is no admin restriction query, so changes are treated as allowed.
    */
   private val isWallpaperChangeAllowed get() = if (isApi24OrLater) wallpaperManager.isSetWallpaperAllowed else true

   protected open fun onWallpaperUpdated() {}

   fun showPicker(activity: HomeActivity) {
      if (!isWallpaperChangeAllowed) {
         Toast.makeText(context, R.string.msg_disabled_by_admin, Toast.LENGTH_SHORT).show()
         return
      }
      // The offset extra is 1 in right-to-left layouts and 0 otherwise.
      val intent = Intent(Intent.ACTION_SET_WALLPAPER)
            .putExtra("com.android.launcher3.WALLPAPER_OFFSET", if (isRtl) 1 else 0)

      val wpPackage = context.getString(R.string.wallpaper_picker_package)
      // The configured picker package is pinned only if it is non-empty and installed and enabled;
      // otherwise the system resolves the action.
      if (!wpPackage.isNullOrEmpty() && isPackageEnabled(context.packageManager, wpPackage)) {
         intent.setPackage(wpPackage)
      }

      // Full-screen bounds built from the activity's display metrics are passed as the launch
      // source.
      intent.sourceBounds = computeScreenRect(activity)
      val options = ActivityOptionsCompat.makeCustomAnimation(context,
            R.anim.slide_in_bottom, R.anim.slide_out_top).toBundle()
      try {
         // NEW_TASK is added because the start goes through the component context, not the
         // activity. If no handler is found, a chooser with the package cleared is tried, and only
         // when that also fails is a toast shown and the intent logged.
         context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK), options)
      } catch (e: ActivityNotFoundException) {
         try {
            context.startActivity(Intent.createChooser(
                  intent.setPackage(null),
                  context.getString(R.string.wallpaper_button_text)
            ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK), options)
         } catch (e: ActivityNotFoundException) {
            Toast.makeText(context, R.string.activity_not_found, Toast.LENGTH_SHORT).show()
            debugLog("No activity found to handle %s", intent.toString())
         }
      }
   }

   /**
    * Assigned after the first init block has run; the second init block below relies on it being
    * set.
    */
   val wallpaperManager: WallpaperManager = WallpaperManager.getInstance(context)

   /**
    * Runs after wallpaperManager is set, so a subclass can register with it; the first palette is
    * loaded here.
    */
   init {
      refreshWallpaper()
   }

   fun dispatchTap(binder: IBinder, point: Point) {
      // Sends a tap command at the given coordinates, with z 0 and no extras, to the wallpaper
      // behind the window owning the token.
      wallpaperManager.sendWallpaperCommand(
            binder,
            WallpaperManager.COMMAND_TAP, point.x, point.y,
            0, null
      )
   }

   fun applyWindowToken(binder: IBinder) {
      try {
         // Sets a horizontal offset of 0 and a vertical offset of 0.5, centring the wallpaper
         // vertically for this window.
         wallpaperManager.setWallpaperOffsets(binder, 0f, 0.5f)
      } catch (e: Exception) {
         // failures are ignored
      }
   }

   companion object {

      /**
       * Compares only the night bits of uiMode, ignoring the UI type bits.
       */
      fun isNightMode(context: Context) =
            (context.resources.configuration.uiMode and UI_MODE_NIGHT_MASK) == UI_MODE_NIGHT_YES

      /**
       * A package that is not installed counts as disabled.
       */
      private fun isPackageEnabled(pm: PackageManager, packageName: String): Boolean = try {
         pm.getApplicationInfo(packageName, 0).enabled
      } catch (e: PackageManager.NameNotFoundException) {
         false
      }

      private fun logException(e: Throwable) = reportError(e)

      private fun debugLog(format: String, vararg args: Any?) {
         Log.d("ColorAndWPManager", String.format(format, *args))
      }

      private fun computeScreenRect(activity: HomeActivity): Rect {
         val metrics = DisplayMetrics()
         activity.windowManager.defaultDisplay.getMetrics(metrics)
         return Rect(0, 0, metrics.widthPixels, metrics.heightPixels)
      }

      fun create(appComponent: AppComponent): ColorAndWPManager {
         // The colours listener of WallpaperColorsWatcher needs API 27.
         return if (isApi27OrLater) WallpaperColorsWatcher(appComponent) else ColorAndWPManager(appComponent)
      }

      private const val KEY_WALLPAPER_ID = "dralalio.launcher.key.WALLPAPER_ID"
      private const val KEY_DARK_TEXT_MODE = "dralalio.launcher.key.DARK_TEXT_MODE"
      private const val KEY_WALLPAPER_DARK_BACKGROUND = "dralalio.launcher.key.WALLPAPER_DARK_BACKGROUND"
      private const val KEY_WALLPAPER_DARK_TEXT = "dralalio.launcher.key.WALLPAPER_DARK_TEXT"
      private const val KEY_USE_BLACK_AS_DARK = "dralalio.launcher.key.USE_BLACK_AS_DARK_THEME"
      private const val KEY_DARK_BACKGROUND_MODE = "dralalio.launcher.key.DARK_BACKGROUND_MODE"

      /**
       * Stored integer values of the mode preferences; the dialogs map list positions to them
       * through the text_theme_mode_value and background_theme_mode_value arrays.
       */
      private const val PREF_DARK_BACKGROUND_MODE_SYSTEM = 0
      private const val PREF_DARK_BACKGROUND_MODE_DAY = 1
      private const val PREF_DARK_BACKGROUND_MODE_NIGHT = 2
      private const val PREF_DARK_BACKGROUND_MODE_DEFAULT = PREF_DARK_BACKGROUND_MODE_SYSTEM
      private const val PREF_DARK_TEXT_MODE_SYSTEM = 0
      private const val PREF_DARK_TEXT_MODE_DAY = 1
      private const val PREF_DARK_TEXT_MODE_NIGHT = 2
      private const val PREF_DARK_TEXT_MODE_DEFAULT = PREF_DARK_TEXT_MODE_SYSTEM
   }

   /**
    * Returns -1 when no palette has been stored yet.
    */
   private fun readWallpaperId() = prefs.getInt(KEY_WALLPAPER_ID, -1)

   private fun readDarkBackground() = prefs.getBoolean(KEY_WALLPAPER_DARK_BACKGROUND, false)
   private fun readDarkText() = prefs.getBoolean(KEY_WALLPAPER_DARK_TEXT, false)

   val darkTextMode get() = prefs.getInt(KEY_DARK_TEXT_MODE, PREF_DARK_TEXT_MODE_DEFAULT)
   val darkBackgroundMode get() = prefs.getInt(KEY_DARK_BACKGROUND_MODE, PREF_DARK_BACKGROUND_MODE_DEFAULT)

   /**
    * Indexes into an int array resource; an index outside the array throws.
    */
   fun getArrayValue(i: Int, @ArrayRes arrayRes: Int) = context.resources.getIntArray(arrayRes)[i]

   /**
    * Finds value's position in valuesRes and returns the string at that position in typedArrayRes,
    * recycling the TypedArray before returning.
    */
   fun getArrayString(value: Int, @ArrayRes typedArrayRes: Int, @ArrayRes valuesRes: Int): String? {
      val array = context.resources.obtainTypedArray(typedArrayRes)
      val string = array.getString(findArrayIndex(value, valuesRes))
      array.recycle()
      return string
   }

   /**
    * Returns -1 when the value does not appear in the array.
    */
   fun findArrayIndex(value: Int, @ArrayRes arrayRes: Int) =
         context.resources.getIntArray(arrayRes).indexOfFirst { it == value }

   fun showDarkTextDialog(activity: Activity) {
      val initialMode = darkTextMode
      val selection = findArrayIndex(initialMode, R.array.text_theme_mode_value)
      MaterialDialog(activity).apply {
         title(R.string.pref_on_wallpaper_color_mode)
         listItemsSingleChoice(res = R.array.text_theme_mode_string, initialSelection = selection) {
            _, selectedIndex, _ ->
            val isInitial = isDarkText
            val newMode = getArrayValue(selectedIndex, R.array.text_theme_mode_value)
            if (initialMode != newMode) {
               prefs.edit().putInt(KEY_DARK_TEXT_MODE, newMode).apply()
               updateDarkText()
               if (isInitial != isDarkText) {
                  themeData.value = currentTheme
               }
            }
         }
      }.show()
   }

   fun showBackgroundDialog(activity: Activity) {
      val initialMode = darkBackgroundMode
      val selection = findArrayIndex(initialMode, R.array.background_theme_mode_value)
      MaterialDialog(activity).apply {
         title(R.string.pref_background_color_mode)
         // From API 29 an explanatory message is shown; labels come from a per-API array, while
         // stored values always come from background_theme_mode_value.
         if (isApi29OrLater) {
            message(text = activity.getString(R.string.background_color_several_summary,
                  activity.getString(R.string.background_color_several)))
         }
         listItemsSingleChoice(res = if (isApi29OrLater) {
            R.array.background_theme_mode_string_q
         } else if (isApi28OrLater) {
            R.array.background_theme_mode_string_p
         } else R.array.background_theme_mode_string,
               initialSelection = selection) {
            _, selectedIndex, _ ->
            val newMode = getArrayValue(selectedIndex, R.array.background_theme_mode_value)
            // The mode is written and the night mode reapplied only when the choice differs from
            // the mode read when the dialog opened.
            if (initialMode != newMode) {
               prefs.edit().putInt(KEY_DARK_BACKGROUND_MODE, newMode).apply()
               applyNightMode()
            }
         }
      }.show()
   }
}
