package unnamed

import dralalio.launcher.core.LauncherComponent

/**
 * The home modes shown over one another: the mode on screen is the home list controller's, and
 * the modes it was opened from wait below it, so back and dismiss return to them in turn.
 */
class ScreenStack(private val launcher: LauncherComponent) {

    private val controller: HomeScreenController get() = launcher.layoutManager
    private val below = ArrayList<HomeScreenMode>()

    /** The all apps list, the screen under every other one. */
    val rootScreen = RootScreen()

    /** The home list with the clock card. */
    val homeScreen: HomeScreen get() = controller.homeScreen

    fun currentType(): Int = controller.modeId

    fun currentScreen(): HomeScreenMode = controller.currentMode

    /** Shows [screen]; with [keepCurrent] the mode shown now comes back when it is dismissed. */
    fun push(screen: HomeScreenMode, keepCurrent: Boolean = true) {
        val current = controller.currentMode
        if (controller.enterMode(screen)) {
            // A mode is kept only when entering the new one succeeded and its id is not negative;
            // a refused push leaves the stack as it was.
            if (keepCurrent && current.modeId >= 0) below.add(current)
            onModeChanged()
        }
    }

    /** Leaves the mode shown for the one below it, or for the home list; false on the home list. */
    fun dismissTop(): Boolean {
        if (below.isNotEmpty()) {
            // The mode kept last comes back first, so modes return in the reverse order they were
            // pushed.
            controller.enterMode(below.removeAt(below.size - 1), true)
            onModeChanged()
            return true
        }
        // Nothing is kept and the home list (type 0) is shown, so there is nothing to dismiss.
        if (currentType() == 0) return false
        popAll()
        return true
    }

    /** Drops every kept mode and shows the home list. */
    fun popAll() {
        // Kept modes are dropped before the reset so none can come back after it.
        below.clear()
        controller.reset()
        onModeChanged()
    }

    /** The home list, scrolled to its top. */
    fun goHome() {
        popAll()
        // Posted after popAll, so it reaches the home list and not the mode that was shown before.
        launcher.messages.post(0)
    }

    fun openSearch() {
        // The toolbar and screen state are told only when the controller opened search.
        if (controller.openSearch()) onModeChanged()
    }

    /** Opens the first search result. */
    fun submitSearch() {
        controller.openFirstItem()
    }

    /** A swipe up on the button: from the home list it opens all apps. */
    fun onSwipeUp(): Boolean {
        // Only the home list takes the swipe; every other mode leaves it unhandled.
        if (currentType() != 0) return false
        push(controller.allAppsScreen)
        return true
    }

    fun onLongPress() {
        if (currentType() == 0) {
            push(EditHomeScreen(launcher))
        }
    }

    /** The button opens search where the mode offers it, else all apps, else goes back. */
    fun onFabClick() {
        when {
            // Type 1 opens search, type 0 opens all apps, and any other mode is dismissed.
            currentType() == 1 -> openSearch()
            currentType() == 0 -> push(controller.allAppsScreen)
            else -> dismissTop()
        }
    }

    fun onResume() {
        controller.currentMode.onResume()
        onModeChanged()
    }

    /** Hands the mode shown to the toolbar and the screen state. */
    fun onModeChanged() {
        val mode = controller.currentMode
        launcher.toolbarModel.update(mode)
        launcher.uiState.update(mode)
    }

    inner class RootScreen {
        /** Shows the search toolbar over the all apps list, unless it is shown already. */
        fun showToolbar() {
            val allApps = controller.allAppsScreen
            // A search icon means the toolbar is still hidden, so a second call does not toggle it
            // back.
            if (allApps.getSearchIcon() != null) allApps.toggleToolbar()
            onModeChanged()
        }
    }
}
