package unnamed

import dralalio.launcher.core.LauncherComponent

/**
 * Shows the onboarding tips of the home list (most used, media) again: on first run, or always
 * when [force] is set. The work is done on construction.
 */
class Onboarding(launcher: LauncherComponent, force: Boolean) {
    init {
        val preferences = launcher.preferences
        // The done flag is written in the same edit, so without force this runs once.
        if (force || !preferences.getBoolean(KEY_DONE, false)) {
            preferences.edit()
                    .putBoolean("dralalio.launcher.key.SHOW_MOST_USED_TUTORIAL", true)
                    .putBoolean("dralalio.launcher.key.SHOW_MEDIA_TUTORIAL", true)
                    .putBoolean(KEY_DONE, true)
                    .apply()
            // The home list is refreshed so the tips show at once.
            launcher.layoutManager.refresh()
        }
    }

    companion object {
        private const val KEY_DONE = "dralalio.launcher.key.ONBOARDING_SHOWN"
    }
}
