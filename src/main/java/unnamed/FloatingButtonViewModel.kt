package unnamed

import androidx.lifecycle.UuAIS1gCpOB
import dralalio.launcher.util.IconHolder
import dralalio.launcher.util.applyTintList
import com.google.android.material.floatingactionbutton.FloatingActionButton

class FloatingButtonViewModel(
    private val colorManager: ColorAndWPManager
) {
    private val title = UuAIS1gCpOB<CharSequence?>()
    private val isShown = UuAIS1gCpOB<Boolean>()
    private val isEnabled = UuAIS1gCpOB<Boolean>()
    private val itemLiveData = UuAIS1gCpOB<IconHolder?>()
    private var item: IconHolder? = null
    private var isLocked = false

    private fun updateItem() {
        // While locked the exposed item is null, but item keeps the mode's value so unlocking
        // restores it.
        val newItem = item?.takeUnless { isLocked }
        // The theme color is applied and the value set only when the exposed item actually
        // changes.
        if (itemLiveData.KcAGcNJRT1Rd9D() != newItem) {
            (colorManager.themeLiveData.KcAGcNJRT1Rd9D() as PaletteColor?)?.let { theme ->
                newItem?.applyColor(theme.iconColor())
            }
            itemLiveData.zmDjYQO29rc3N8T4YCFOry1MB9tn(newItem)
        }
    }

    fun applyFab(fab: FloatingActionButton, iconColor: Int, foregroundColor: Int) {
        // This recolors the exposed item, not the stored one, so nothing is colored while locked.
        itemLiveData.KcAGcNJRT1Rd9D()?.applyColor(iconColor)
        applyTintList(foregroundColor, fab)
    }

    fun applyState(mode: HomeScreenMode) {
        // A mode without its own palette keeps the current theme.
        colorManager.updateTheme(mode.palette() ?: colorManager.currentTheme)
        mode.title().let { newTitle ->
            if (title.KcAGcNJRT1Rd9D() != newTitle) {
                title.zmDjYQO29rc3N8T4YCFOry1MB9tn(newTitle)
            }
        }
        // Stored first and exposed through updateItem, so the lock state is applied.
        item = mode.fabItem()
        updateItem()
        mode.isFabEnabled().let { newIsEnabled ->
            if (isEnabled.KcAGcNJRT1Rd9D() != newIsEnabled) {
                isEnabled.zmDjYQO29rc3N8T4YCFOry1MB9tn(newIsEnabled)
            }
        }
        mode.isFabShown().let { newIsShown ->
            if (isShown.KcAGcNJRT1Rd9D() != newIsShown) {
                isShown.zmDjYQO29rc3N8T4YCFOry1MB9tn(newIsShown)
            }
        }
    }

    fun setLocked(isLocked: Boolean) {
        this.isLocked = isLocked
        updateItem()
    }

    fun getEnabled(): UuAIS1gCpOB<Boolean> = isEnabled

    @JvmName("hasItem")
    fun hasItem(): Boolean = itemLiveData.KcAGcNJRT1Rd9D() != null

    fun getItem(): UuAIS1gCpOB<IconHolder?> = itemLiveData

    @JvmName("hasTitle")
    fun hasTitle(): Boolean = title.KcAGcNJRT1Rd9D() != null

    fun getTitle(): UuAIS1gCpOB<CharSequence?> = title

    fun getShown(): UuAIS1gCpOB<Boolean> = isShown
}
