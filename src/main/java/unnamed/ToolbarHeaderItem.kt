/*
 * A section-header row whose text is chosen by kind. Only kind 1 has a string, so binding any
 * other kind throws SwitchCaseException.
 */
package unnamed

import android.view.View
import dralalio.launcher.R
import dralalio.launcher.core.LauncherComponent
import dralalio.launcher.util.SwitchCaseException

/** The explanation row at the top of a select screen; [kind] picks the text. */
class ToolbarHeaderItem(launcher: LauncherComponent, private val kind: Int) : AdapterItem(launcher, 18) {

    override fun bind(holder: TileAdapter.BaseTileViewHolder) {
        require(holder is TileAdapter.SectionHeaderViewHolder)
        holder.headerTextView.setText(
            when (kind) {
                1 -> R.string.pref_select_favorites
                else -> throw SwitchCaseException(kind)
            }
        )
        holder.headerTextView.visibility = View.VISIBLE
    }

    /**
     * Rows of equal kind count as the same row, whatever else differs between them.
     */
    override fun isSameAs(other: AdapterItem): Boolean = other is ToolbarHeaderItem && other.kind == kind
}
