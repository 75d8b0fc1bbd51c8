package unnamed

import dralalio.launcher.core.LauncherComponent

/**
 * First-boot work: builds every launcher item, then marks the boot done so that the next start
 * does not boot again.
 */
class BootRunner(component: LauncherComponent, isRetry: Boolean) {
    init {
        LauncherItemReinitializer(component, 1)
        component.preferences.edit().putInt("dralalio.launcher.key.BOOT_STATE", 1).apply()
    }
}
