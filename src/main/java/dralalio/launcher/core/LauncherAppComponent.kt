/*
 * Adds the save, repository, theme and purchase parts to AppComponent. saveSystem is declared
 * first because the repository is given it, and both read the same state snapshot.
 */
package dralalio.launcher.core

import dralalio.launcher.savesystem.SaveSystem
import unnamed.ColorAndWPManager
import unnamed.PurchaseModel
import unnamed.Repository

open class LauncherAppComponent(deps: LauncherComponent.Dependencies) : AppComponent(deps) {
    val saveSystem: SaveSystem = SaveSystem(this, deps.stateSnapshot)

    val repository = Repository(this, saveSystem, deps.stateSnapshot)
    val themeManager = ColorAndWPManager.create(this)

    val entitlements = PurchaseModel(this)
}
