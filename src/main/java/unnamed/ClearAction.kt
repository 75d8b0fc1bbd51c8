package unnamed

import dralalio.launcher.core.LauncherComponent

/** The hidden apps list (mode 2): every hidden item, sorted; back returns home. */
class ClearAction(launcher: LauncherComponent) : HomeScreenMode(launcher, 2, arrayOf(1)) {

    override suspend fun updateHSIListAndScrollbarAsync() {
        val hidden = launcher.repository.hiddenItems.items
            .sortedWith(ItemInfo.sortComparator(launcher))
        // An empty list shows a single placeholder row instead of nothing.
        setItems(if (hidden.isEmpty()) listOf(EmptyPlaceholderItem(launcher)) else hidden.map { AppShortcutItem(launcher, it) })
    }

    override fun onBackPressed(): Boolean {
        screenManager.reset()
        return true
    }
}
