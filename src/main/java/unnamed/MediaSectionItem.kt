package unnamed

import dralalio.launcher.core.LauncherComponent

/**
 * A row of the media section: the app of [tile] with its label, drawn by the row the section made
 * for it (the music note); a tap opens the app, as any app row does.
 */
class MediaSectionItem(launcher: LauncherComponent, private val tile: ItemViewHolder) :
    AppShortcutItem(launcher, tile.type, tile.item) {

    override fun bind(holder: TileAdapter.BaseTileViewHolder) {
        // Throws IllegalArgumentException for any other holder type.
        require(holder is HeaderIconViewHolder)
        holder.headerView.text = itemInfo.label
        // Runs after the label is set, so the tile's binding can still change the row.
        tile.bind(holder)
    }
}
