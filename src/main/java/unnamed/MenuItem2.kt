/*
 * Shows a menu row with a fixed title and icon. The id given to the adapter doubles as the view's
 * transition name. Identity compares that id, and contents compare only the title, so a row with
 * the same title but a new icon counts as unchanged.
 */
package unnamed

import android.graphics.drawable.Drawable
import android.view.View
import dralalio.launcher.core.LauncherComponent
import dralalio.launcher.scrollbar.RowItem

/** A menu row: an icon and a title; what a tap does is up to the subclass. */
open class MenuItem2(
    launcher: LauncherComponent,
    viewType: Int,
    private val text: CharSequence,
    private val icon: Drawable,
    private val transitionName: Long
) : AdapterItem(launcher, viewType, transitionName) {

    /**
     * Subclasses override this to give the row a scrollbar section; by default it has none.
     */
    open val scrollController: RowItem? get() = null

    override fun getSectionItem(): RowItem? = scrollController

    override fun bind(th: TileAdapter.BaseTileViewHolder) {
        // Any other holder type makes require throw IllegalArgumentException.
        require(th is HeaderIconViewHolder)
        th.headerView.text = text
        th.setIconDrawable(icon)
        th.itemView.transitionName = transitionName.toString()
    }

    /**
     * A tap does nothing at this level.
     */
    override fun onClick(th: TileAdapter.BaseTileViewHolder, view: View) {}

    override fun isSameAs(other: AdapterItem): Boolean = other is MenuItem2 && other.transitionName == transitionName

    override fun areContentsEqual(other: AdapterItem): Boolean = other is MenuItem2 && other.text == text
}
