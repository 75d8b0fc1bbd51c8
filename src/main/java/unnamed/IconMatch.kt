package unnamed

import android.graphics.drawable.Drawable
import android.view.View
import dralalio.launcher.core.LauncherComponent
import dralalio.launcher.icon.ResourceItem

/**
 * One icon of the pack found by an icon search (an icon row of its own view type); tapping it
 * makes it the item's icon.
 */
class IconMatch(
    launcher: LauncherComponent,
    private val picker: IconPickerCallback,
    val item: ResourceItem
) : AdapterItem(launcher, 23, item.resourceId.toLong()) {

    /**
     * Cache first, then the pack; only found drawables are cached, so a missing id is looked up
     * again on each bind.
     */
    private fun loadDrawable(): Drawable? {
        val id = item.resourceId
        return picker.getDrawable(id)
            ?: picker.getIconPack().loadDrawableById(id)?.also { picker.cacheDrawable(id, it) }
    }

    override fun onBindViewHolderInternal(holder: TileAdapter.BaseTileViewHolder) {
        (holder as? HeaderIconViewHolder)?.let {
            // For example "ic_camera" shows as "ic camera".
            it.headerView.text = item.resourceName.replace('_', ' ')
            it.setIconDrawable(loadDrawable())
        }
    }

    override fun onClick(holder: TileAdapter.BaseTileViewHolder, view: View) {
        // When no drawable is found, the tap does nothing.
        loadDrawable()?.let { picker.setIcon(it) }
    }

    override fun isSameItem(other: AdapterItem) = other is IconMatch && other.item.resourceId == item.resourceId

    /**
     * Equal ids count as equal contents, so a row is never rebound for content alone.
     */
    override fun areContentsEqual(other: AdapterItem) = isSameItem(other)
}
