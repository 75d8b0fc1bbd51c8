package unnamed

import dralalio.launcher.core.LauncherComponent
import dralalio.launcher.icon.IconCategory
import dralalio.launcher.icon.IconPack

/**
 * The page that picks an icon of [iconPack] for [item]: it loads the pack's categories (kept by
 * the icon loader for the selected pack) and builds the icon search mode over them.
 */
class IconPickerPage(
    private val launcher: LauncherComponent,
    val iconPack: IconPack,
    val item: ItemInfo
) {
    val categories: List<IconCategory> by lazy {
        launcher.iconLoader.getCachedItems(iconPack)
            ?: iconPack.loadCategories().also { launcher.iconLoader.setCachedItems(iconPack, it) }
    }

    fun createPicker(config: ModeConfig) = IconSearchPicker(launcher, iconPack, item, categories, config)
}
