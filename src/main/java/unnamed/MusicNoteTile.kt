/*
 * Shows a music-note icon on a tile, keeping one MusicNoteDrawable between binds and rebuilding it
 * only when the theme's dark-text flag differs from the last bind.
 */
package unnamed

import dralalio.launcher.R
import dralalio.launcher.core.LauncherComponent
import dralalio.launcher.util.MusicNoteDrawable

class MusicNoteTile(launcher: LauncherComponent, type: Int, itemInfo: ItemInfo)
    : ItemViewHolder(launcher, 25, 6, type, itemInfo) {

    private var noteDrawable: MusicNoteDrawable? = null
    private var lastDarkMode = false

    override fun bind(holder: TileAdapter.BaseTileViewHolder) {
        super.bind(holder)

        // The cast assumes this tile is always bound to a HeaderIconViewHolder; any other holder
        // throws ClassCastException.
        val iconView = (holder as HeaderIconViewHolder).iconView

        // Clearing the cached drawable makes the next step build a fresh one, so a text-colour
        // change is picked up.
        if (lastDarkMode != launcher.themeManager.isDarkText) {
            lastDarkMode = launcher.themeManager.isDarkText
            noteDrawable = null
        }

        val drawable = noteDrawable ?: MusicNoteDrawable(
            iconView.context.getDrawable(
                R.drawable.ic_outline_music_note_on_wallpaper_24px
            )
        ).also {
            it.context = iconView.context
            noteDrawable = it
        }
        iconView.setImageDrawable(drawable)
    }
}
