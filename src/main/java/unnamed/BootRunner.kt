package unnamed

import dralalio.launcher.core.LauncherComponent
import dralalio.launcher.savesystem.sql.itemDao
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * First-boot work: builds a record for every launcher activity of every user, shows them, then
 * marks the boot done so that the next start does not boot again.
 */
class BootRunner(component: LauncherComponent, isRetry: Boolean) {
    init {
        component.launch {
            // The database clear and inserts run off the main thread; the next steps wait for them
            // to finish.
            withContext(Dispatchers.IO) {
                // A boot that was cut short left records behind: it starts over.
                component.database.itemDao().clearItems()
                component.saveSystem.addEntries(component.saveSystem.listActivityInfos())
            }
            // Runs only after both IO steps have completed.
            component.repository.reloadItems(component)
            LauncherItemReinitializer(component, 1)
            // The state is written last, so a boot that fails or is killed before this point is
            // not marked done and runs again, starting with the clear.
            component.preferences.edit().putInt("dralalio.launcher.key.BOOT_STATE", 1).apply()
        }
    }
}
