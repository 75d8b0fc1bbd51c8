package unnamed

import androidx.lifecycle.LiveData
import androidx.lifecycle.Transformations
import dralalio.launcher.core.LauncherComponent
import dralalio.launcher.ui.HomeActivity

/** The home screen's link to the details sheet: options of the tapped row, list scrolling. */
class HomeController(private val launcher: LauncherComponent) {

    /** The list does not scroll while the details screen is being opened. */
    val scrollEnabled: LiveData<Boolean> = Transformations.map(launcher.detailsLauncher.busyState) { busy ->
        busy != true
    }

    /** A new home screen starts with no details transition left over from the last one. */
    fun setActive(active: Boolean) {
        // Only activation clears busy; deactivation leaves any transition running.
        if (active) launcher.detailsLauncher.setBusy(false)
    }

    fun showOptions(activity: HomeActivity) {
        launcher.detailsLauncher.openDetails(activity)
    }
}
