package unnamed

import dralalio.launcher.core.LauncherComponent

/**
 * Picks the apps of the music section: a select screen over every app, starting from the apps
 * the section holds; each change of the choice replaces them; back shows the edit screen again.
 */
class EditAppAction(launcher: LauncherComponent) :
    SelectItemInfoScreen(launcher, 13, launcher.repository.hiddenItems.items) {

    /**
     * This screen has no header row.
     */
    override val headerItem: AdapterItem? get() = null

    override fun setSelectedItems(items: List<ItemInfo>) {
        // Each change of the choice replaces the hidden items with the chosen list.
        launcher.repository.hiddenItems.setItems(items)
    }

    /**
     * Back goes to the edit home screen; its result tells whether back was handled.
     */
    override fun onBackPressed(): Boolean = launcher.layoutManager.enterEditHomeScreen()
}
