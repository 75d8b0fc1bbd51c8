package unnamed

import dralalio.launcher.core.LauncherComponent

/**
 * Tile that takes over the scrollbar's row item when the scrollbar has one.
 */
class ScrollbarTile(launcher: LauncherComponent, i: Int, item: ItemInfo) : BaseTile(launcher, i, item) {

  /**
   * Copies the section the scrollbar is touching, if any, so a tile built during a drag shows it.
   */
  init {
    launcher.scrollBar.lastHit?.let { info ->
      setRowItem(info)
    }
  }
}
