package unnamed

import androidx.lifecycle.MutableLiveData
import dralalio.launcher.core.LauncherComponent
import dralalio.launcher.ui.HomeActivity

/** What the home screen shows beside its list: settings hint, search field, edit mode. */
class UiState(private val launcher: LauncherComponent) {

    /** The settings hint stays until settings were opened once. */
    val settingsHint = MutableLiveData<Boolean>(
            !launcher.preferences.getBoolean("dralalio.launcher.key.SETTINGS_OPENED", false))
    val searchOpen = MutableLiveData<Boolean?>(false)
    val editMode = MutableLiveData<Boolean?>(false)

    fun isSearchOpen(): Boolean = searchOpen.value == true

    fun setSearchOpen(open: Boolean) {
        // Set only when the value changes, so observers are not notified again with the same
        // value.
        if (searchOpen.value != open) searchOpen.value = open
    }

    /** Follows the mode shown: search closes when it is left, edit mode is mode 6. */
    fun update(mode: HomeScreenMode) {
        // Any mode other than 5 closes search; entering mode 5 does not open it by itself.
        if (mode.modeId != 5) setSearchOpen(false)
        val edit = mode.modeId == 6
        if (editMode.value != edit) editMode.value = edit
    }

    /** Gives a newly created home screen the list and the current mode's state. */
    fun bind(activity: HomeActivity) {
        // Posts the current items and then replays the current mode, so the new screen starts in
        // line with the list and the mode.
        launcher.messages.post(1, launcher.layoutManager.items)
        launcher.screenStack.onModeChanged()
    }
}
