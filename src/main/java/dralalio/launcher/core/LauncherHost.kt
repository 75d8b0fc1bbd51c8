package dralalio.launcher.core

import dralalio.launcher.imported.HostCallbacks
import dralalio.launcher.savesystem.SaveAction
import unnamed.IconManager

/**
 * Creates one SaveAction and shares it between the navigator and the icon manager.
 */
open class LauncherHost(m: LauncherComponent.Dependencies): LauncherAppComponent(m){
    val hostCallbacks = HostCallbacks(this)
    val messages = MessageRouter()
    val saveAction = SaveAction(this)
    val navigator = HomeNavigator(this, saveAction)
    val iconManager = IconManager(this, saveAction)
    /** Finds installed launcher activities (icon pack manager, rename screen). */
    val appResolver = unnamed.AppResolver(this)
    /** Told when the stored items were reloaded. */
    val recordStore = unnamed.RecordStore()
    /** Gives icon views the icon size of the settings (details sheet). */
    val iconBinder = dralalio.launcher.icon.IconBinder(iconLoader)
    /** What the clock card shows, shared by every clock card. */
    private val clock = unnamed.ClockData(appContext)
    fun clockData(): unnamed.ClockData = clock
    val swipeHandler = unnamed.SwipeHandler()
    val loadedItems = unnamed.LoadedItems(this)
    /** Handles taps on the notifications inside an app's popup. */
    val subActionHandler = unnamed.SubActionHandler()
}
