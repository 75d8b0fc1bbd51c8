package unnamed

import android.graphics.drawable.Drawable
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Transformations
import com.google.android.material.floatingactionbutton.FloatingActionButton
import dralalio.launcher.core.LauncherComponent

/**
 * The toolbar and the large button of the mode shown: title and button from the
 * [FloatingButtonViewModel], plus whether the search field and the up arrow are shown.
 */
class ToolbarModel(launcher: LauncherComponent) {

    class FabData(val icon: Drawable?)

    private val button = FloatingButtonViewModel(launcher.themeManager)

    val title: LiveData<CharSequence?> get() = button.getTitle()
    val searchVisible = MutableLiveData<Boolean?>()
    val actionBarEnabled = MutableLiveData<Boolean?>()
    /**
     * Maps the button's item to its drawable; a null item stays null.
     */
    val fabData: LiveData<FabData?> = Transformations.map(button.getItem()) { item ->
        item?.let { FabData(it.drawable) }
    }

    /** The list is clipped below the header while a toolbar is shown over it. */
    fun clipsContent(): Boolean = button.hasTitle()

    /**
     * A null value counts as hidden.
     */
    fun isFabVisible(): Boolean = button.getShown().value == true

    fun applyTheme(fab: FloatingActionButton, accent: Int, base: Int) {
        // applyFab takes base before accent, the reverse of this method's parameters.
        button.applyFab(fab, base, accent)
    }

    fun update(mode: HomeScreenMode) {
        button.applyState(mode)
        // All apps shows the search field once its search icon has given way to the toolbar.
        val search = mode.isSearchable() || (mode is AllAppsScreen && mode.getSearchIcon() == null)
        // Set only when the value changes, so observers are not notified again with the same
        // value.
        if (searchVisible.value != search) searchVisible.value = search
        // The up arrow is shown on every mode but the home list and all apps.
        val up = mode.modeId != 0 && mode.modeId != 1
        // Set only when the value changes, so observers are not notified again with the same
        // value.
        if (actionBarEnabled.value != up) actionBarEnabled.value = up
    }
}
