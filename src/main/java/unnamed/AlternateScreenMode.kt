package unnamed

import dralalio.launcher.core.LauncherComponent

/** Every installed app in one list (mode 3), in the app sort order; back returns home. */
class AlternateScreenMode(launcher: LauncherComponent) : HomeScreenMode(launcher, 3, arrayOf(1, 5)) {

    override suspend fun updateHSIListAndScrollbarAsync() {
        val repository = launcher.repository
        val apps = repository.getItemStore().getAll()
            .filter { repository.isVisible(it) }
            .sortedWith(ItemInfo.sortComparator(launcher))
        setItems(apps.map { AppShortcutItem(launcher, it) })
    }

    override fun onBackPressed(): Boolean {
        // Back is always consumed here and never reaches the system.
        screenManager.reset()
        return true
    }
}
