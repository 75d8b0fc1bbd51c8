package unnamed

import dralalio.launcher.core.LauncherComponent

/** Demo mode, for showing the launcher: a stored switch, and the modes rebuild when it is set. */
class Demo(private val launcher: LauncherComponent) {

    val isEnabled: Boolean get() = launcher.preferences.getBoolean(KEY_DEMO, false)

    fun enable() {
        // Stored before the rebuild; apply updates memory at once, so the rebuilt modes read true.
        launcher.preferences.edit().putBoolean(KEY_DEMO, true).apply()
        launcher.layoutManager.notifyChanged()
    }

    companion object {
        private const val KEY_DEMO = "dralalio.launcher.key.DEMO_MODE"
    }
}
