package unnamed

import dralalio.launcher.core.LauncherComponent

/**
 * Tile that takes over the scrollbar's row item when the scrollbar has one.
 */
class ScrollbarTile(launcher: LauncherComponent, i: Int, item: ItemInfo) : BaseTile(launcher, i, item) {

  /**
   * Copies the scrollbar's row item only when hasRowItem reports one, and skips it if getRowItem
   * still returns null.
   */
  init {
    if (launcher.scrollBar.hasRowItem()) {
      launcher.scrollBar.getRowItem()?.let { info ->
        setRowItem(info)
      }
    }
  }
}
