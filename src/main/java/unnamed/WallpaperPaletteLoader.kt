/*
 * Derives a colour palette from the current system wallpaper. On API 27+ it uses the platform's
 * WallpaperColors. Otherwise it samples Muzei's current artwork, a live wallpaper's thumbnail or
 * the wallpaper drawable. It returns null when the wallpaper id matches lastWallpaperId and
 * forceReload is off, when no colour is found, when the colour is zero, or when the PaletteColor
 * is invalid. The hint flags become the dark and dimmed booleans.
 */
package unnamed

import android.app.WallpaperColors
import android.app.WallpaperManager
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import androidx.core.graphics.ColorUtils
import dralalio.launcher.util.LauncherUtils
import com.google.android.apps.muzei.api.MuzeiContract

/**
 * Computes wallpaper color palettes.
 */
class WallpaperPaletteLoader(private val wallpaperHost: ColorAndWPManager,
                             private val appContext: Context,
                             private val forceReload: Boolean,
                             private val lastWallpaperId: Int) {

  /**
   * wallpaperId holds the id that the loader compares against lastWallpaperId.
   */
  class WallpaperPalette(val wallpaperId: Int,
                         val color: PaletteColor,
                         val dark: Boolean,
                         val dimmed: Boolean)

  fun loadPalette(): WallpaperPalette? {
    val wm = wallpaperHost.wallpaperManager
    /**
     * Below API 24 the id is -1, which disables the unchanged-wallpaper shortcut. For example,
     * with id 5 and lastWallpaperId 5, the method returns null unless forceReload is set.
     */
    val wallpaperId = if (LauncherUtils.isApi24OrLater) wm.getWallpaperId(WallpaperManager.FLAG_SYSTEM) else -1
    if (!forceReload && wallpaperId != -1 && lastWallpaperId == wallpaperId) {
      return null
    }

    var color: Int? = null
    var flags = 0
    if (LauncherUtils.isApi27OrLater) {
      val w = wm.getWallpaperColors(WallpaperManager.FLAG_SYSTEM)
      if (w != null) {
        color = w.primaryColor.toArgb()
        try {
          @Suppress("JAVA_CLASS_ON_COMPANION")
          flags = WallpaperColors::class.java.getDeclaredMethod("getColorHints").invoke(w) as Int
        } catch (e: Exception) {
          CrashReporter.report(e)
        }
      }
    }
    if (color == null) {
      var d: Drawable? = null
      val wallpaperInfo = wm.wallpaperInfo
      if (wallpaperInfo != null) {
        if (wallpaperInfo.packageName == "net.nurik.roman.muzei") {
          // for Muzei, take the colors from its current artwork
          val b: Bitmap? = try {
            MuzeiContract.Artwork.getCurrentArtworkBitmap(appContext)
          } catch (ignored: Throwable) {
            null
          }
          // Without a Muzei bitmap the whole load returns null; it does not fall back to the
          // wallpaper drawable.
          if (b == null) {
            return null
          }
          val result = PaletteResult.fromBitmap(b)
          color = result.color
          flags = result.flags
        } else {
          d = wallpaperInfo.loadThumbnail(appContext.packageManager)
        }
      }

      // A live wallpaper without a thumbnail also reaches this fallback.
      if (d == null) {
        d = try {
          wm.drawable
        } catch (e: Exception) {
          null
        }

      }

      // Recycled bitmaps are skipped, which leaves the colour null.
      if (d != null && (d !is BitmapDrawable || !d.bitmap.isRecycled)) {
        val result = PaletteResult.fromDrawable(d)
        color = result.color
        flags = result.flags
      }
    }

    color?.let {
      if (it == 0) {
        // a zero color counts as no color
        return null
      }
    }

    var paletteColor: PaletteColor? = null
    color?.let {
      var c = it
      // The colour is forced opaque, for example 0x80123456 becomes 0xFF123456.
      c = if (Color.alpha(c) == 0xFF) c else ColorUtils.setAlphaComponent(c, 0xFF)
      paletteColor = PaletteColor.create(appContext, c)
    }
    paletteColor?.let {
      if (!it.isValid) {
        return null
      }
    }

    /**
     * Each hint bit is tested independently, so both, one or neither boolean can be true.
     */
    val isDark = flags and WallpaperColors.HINT_SUPPORTS_DARK_TEXT != 0
    val isDimmed = flags and WallpaperColors.HINT_SUPPORTS_DARK_THEME != 0
    /**
     * Without a palette colour the method returns null instead of a partial palette.
     */
    return WallpaperPalette(wallpaperId, paletteColor ?: return null, isDark, isDimmed)
  }

  companion object {

  }
}
