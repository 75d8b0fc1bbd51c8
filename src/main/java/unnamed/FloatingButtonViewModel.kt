/*
 * Keeps the floating action button's state as LiveData: title, shown and enabled flags, and the
 * icon item. applyState pulls all of these from a HomeScreenMode after updating the theme. Each
 * LiveData is assigned only when its value differs, so observers are not notified of repeated
 * values. Observers see the mode's item unless the view model is locked, in which case they see
 * null.
 */
package unnamed

import androidx.lifecycle.MutableLiveData
import dralalio.launcher.util.IconHolder
import dralalio.launcher.util.KotlinUtil.applyTintList
import com.google.android.material.floatingactionbutton.FloatingActionButton

class FloatingButtonViewModel(
    private val colorManager: ColorAndWPManager
) {
    private val title = MutableLiveData<CharSequence?>()
    private val isShown = MutableLiveData<Boolean>()
    private val isEnabled = MutableLiveData<Boolean>()
    private val itemLiveData = MutableLiveData<IconHolder?>()
    private var item: IconHolder? = null
    private var isLocked = false

    /**
     * Publishes null while locked. The theme's icon colour is applied only when the item actually
     * changes, and only if a theme value is already present.
     */
    private fun updateItem() {
        val newItem = item?.takeUnless { isLocked }
        if (itemLiveData.value != newItem) {
            colorManager.themeData.value?.let { theme ->
                newItem?.applyColor(theme.iconColor())
            }
            itemLiveData.value = newItem
        }
    }

    fun applyFab(fab: FloatingActionButton, iconColor: Int, foregroundColor: Int) {
        itemLiveData.value?.applyColor(iconColor)
        applyTintList(foregroundColor, fab)
    }

    /**
     * The theme is updated first, before updateItem reads themeData; a mode whose palette is null
     * keeps the current theme.
     */
    fun applyState(mode: HomeScreenMode) {
        colorManager.updateTheme(mode.palette() ?: colorManager.currentTheme)
        mode.title().let { newTitle ->
            if (title.value != newTitle) {
                title.value = newTitle
            }
        }
        item = mode.fabItem()
        updateItem()
        mode.isFabEnabled().let { newIsEnabled ->
            if (isEnabled.value != newIsEnabled) {
                isEnabled.value = newIsEnabled
            }
        }
        mode.isFabShown().let { newIsShown ->
            if (isShown.value != newIsShown) {
                isShown.value = newIsShown
            }
        }
    }

    /**
     * Locking hides the item without forgetting it: item is kept, so unlocking publishes it again.
     */
    fun setLocked(isLocked: Boolean) {
        this.isLocked = isLocked
        updateItem()
    }

    fun getEnabled(): MutableLiveData<Boolean> = isEnabled

    @JvmName("hasItem")
    fun hasItem(): Boolean = itemLiveData.value != null

    fun getItem(): MutableLiveData<IconHolder?> = itemLiveData

    @JvmName("hasTitle")
    fun hasTitle(): Boolean = title.value != null

    fun getTitle(): MutableLiveData<CharSequence?> = title

    fun getShown(): MutableLiveData<Boolean> = isShown
}
