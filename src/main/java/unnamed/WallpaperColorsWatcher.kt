/*
 * Registers itself with the WallpaperManager on each refresh and re-checks the wallpaper when its
 * colors change, until onWallpaperUpdated unregisters it.
 */
package unnamed

import android.app.WallpaperColors
import android.app.WallpaperManager
import dralalio.launcher.core.AppComponent
import dralalio.launcher.util.LauncherUtils

class WallpaperColorsWatcher(appComponent: AppComponent) : ColorAndWPManager(appComponent),
        WallpaperManager.OnColorsChangedListener {

    override fun refreshWallpaper() {
        // Removed first so that repeated refreshes keep a single registration.
        wallpaperManager.removeOnColorsChangedListener(this)
        LauncherUtils.addWallpaperColorsListener(wallpaperManager, this)
        checkWallpaperUpdate(false)
    }

    override fun onWallpaperUpdated() {
        wallpaperManager.removeOnColorsChangedListener(this)
    }

    override fun onColorsChanged(colors: WallpaperColors?, which: Int) {
        // Only changes that include the system wallpaper start a check; a change to the lock
        // screen alone is ignored.
        if (which and WallpaperManager.FLAG_SYSTEM != 0) {
            checkWallpaperUpdate(true)
        }
    }
}
