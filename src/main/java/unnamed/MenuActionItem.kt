/*
 * Builds a launcher menu tile whose integer menu type, 1 to 9, selects its title, icon and click
 * behaviour. The companion lookups run while the superclass is being constructed, so an
 * out-of-range type fails at construction. bind hides the tile's secondary action text. onClick
 * runs the base handling first, then dispatches on the same type to posted messages, layout modes,
 * the action queue or the tracker.
 */
package unnamed

import android.content.Context
import android.graphics.drawable.Drawable
import android.view.View
import dralalio.launcher.R
import dralalio.launcher.core.LauncherComponent
import dralalio.launcher.scrollbar.RowItem
import dralalio.launcher.util.IdGenerator
import dralalio.launcher.util.LauncherUtils
import dralalio.launcher.util.SwitchCaseException
import unnamed.TileAdapter.BaseTileViewHolder
import unnamed.TileAdapter.InfoTileViewHolder

/**
 * The tile always uses view type 3, and its transition name is derived from the menu type, so each
 * menu type gets its own transition name.
 */
class MenuActionItem(launcher: LauncherComponent, private val menuType: Int)
  : MenuItem2(launcher,
              viewType = 3,
              text = getTitleText(launcher.context, menuType),
              icon = getIconDrawable(launcher.context, menuType),
              transitionName = IdGenerator.idForPane(menuType)
  ) {

  companion object {
    private fun getIconDrawable(context: Context, type: Int) : Drawable {
      val res = when(type) {
        1 -> R.drawable.ic_outline_settings_24dp
        2 -> R.drawable.ic_outline_image_24px
        3 -> R.drawable.ic_outline_eye_crossed_24dp
        4 -> R.drawable.ic_outline_layers_24px
        5 -> R.drawable.ic_outline_niagara
        6 -> R.drawable.ic_unfold_more_black_24dp
        7 -> R.drawable.ic_add_white_24dp
        8 -> R.drawable.ic_outline_music_note_24px
        9 -> R.drawable.ic_outline_edit_24px
        else -> throw SwitchCaseException(type)
      }
      // The non-null assertion means a null from DrawableLoader raises an exception while the item
      // is being built.
      return DrawableLoader.get(context, res)!!
    }

    private fun getTitleText(context: Context, type: Int) : CharSequence {
      val res = when(type) {
        1 -> R.string.app_list_button_settings
        2 -> R.string.wallpaper_button_text
        3 -> R.string.category_blacklist
        4 -> R.string.title_stream
        5 -> R.string.purchase_pro_title
        6 -> R.string.pref_move_favorites
        7 -> R.string.pref_select_favorites
        // Type 8 returns early because it needs a formatted string: the pro title string is
        // inserted as the argument of the "required" message.
        8 -> return context.getString(R.string.purchase_pro_required, context.getString(R.string.purchase_pro_title))
        9 -> R.string.app_options_edit
        else -> throw SwitchCaseException(type)
      }
      return context.resources.getString(res)
    }
  }

  override fun bind(th: BaseTileViewHolder) {
    // A holder of any other type throws IllegalArgumentException before the base bind touches it.
    require(th is InfoTileViewHolder)
    super.bind(th)
    // This runs after super.bind so that the base binding cannot make the action text visible
    // again.
    LauncherUtils.setVisible(th.action1Text, false)
  }

  override fun onClick(th: BaseTileViewHolder, view: View) {
    super.onClick(th, view)
    // the numbers posted are the home screen's message ids
    when (menuType) {
      3 -> {
        launcher.layoutManager.enterHiddenAppsMode()
        launcher.tracker.track("menu_open_hidden_apps")
      }
      4 -> {
        launcher.messages.post(33)
      }
      1 -> {
        launcher.messages.post(2)
      }
      2 -> {
        launcher.messages.post(17)
        launcher.tracker.track("menu_open_wallpaper")
      }
      // Types 5 and 8 share the same message, so both open the same screen.
      5, 8 -> {
        launcher.messages.post(34)
      }
      6 -> {
        // The move action is queued rather than run directly, so it runs whenever the queue
        // processes it.
        launcher.actionQueue.enqueue(MoveFavoritesAction(launcher))
      }
      7 -> {
        launcher.layoutManager.enterMode(AddFavoritesToolbarScreen(launcher, null))
      }
      9 -> {
        launcher.layoutManager.enterMode(EditAppAction(launcher))
      }
      else -> throw SwitchCaseException(menuType)
    }
  }

  /**
   * This is read from the scroll bar on every access, so it always reflects the launcher's current
   * tag state.
   */
  override val scrollController: RowItem
    get() = launcher.scrollBar.tagState
}
