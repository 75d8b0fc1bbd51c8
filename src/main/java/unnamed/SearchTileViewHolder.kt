/*
 * Holder that inflates the search tile layout against the parent group but does not attach it,
 * leaving attachment to the caller.
 */
package unnamed

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import dralalio.launcher.R
import dralalio.launcher.core.LauncherComponent

class SearchTileViewHolder(
  launcher: LauncherComponent,
  dragHandler: ItemDragHandler,
  group: ViewGroup
) : BaseTileHolder(
  launcher,
  dragHandler,
  LayoutInflater.from(group.context)
    .inflate(R.layout.tile_search, group, false)
) {
  /**
   * Looked up once at construction; it is null if the inflated layout has no such id.
   */
  val secondaryTextView = itemView.findViewById<TextView>(R.id.secondary_text_view)
}
