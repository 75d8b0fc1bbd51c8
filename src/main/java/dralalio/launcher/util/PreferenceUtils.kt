package dralalio.launcher.util

import android.content.Context
import android.preference.PreferenceManager

object PreferenceUtils {
    /** Remembers the mode the home list is in. */
    fun saveHomeScreenMode(context: Context, modeId: Int) {
        // apply writes in the background, so this call does not block on disk.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
            .putInt("dralalio.launcher.key.HOME_SCREEN_MODE", modeId)
            .apply()
    }
}
