package unnamed

import android.graphics.drawable.Drawable
import android.view.View
import dralalio.launcher.core.LauncherComponent

/**
 * A home list card with a label and an icon. A tap on the card runs its [performAction].
 */
abstract class BaseListItem(
    launcher: LauncherComponent,
    viewType: Int,
    itemId: Long,
    val label: CharSequence,
    val icon: Drawable?
) : AdapterItem(launcher, viewType, itemId) {

    /** The home list that shows this card. */
    val homeScreenController: HomeScreenController get() = launcher.layoutManager

    /** How many cards of this kind the list shows at most. */
    open fun getVisibleLimit(): Int = Int.MAX_VALUE

    override fun bind(holder: TileAdapter.BaseTileViewHolder) {
        // The subclass hook runs first; for header holders the label and icon set next overwrite
        // what the hook put there.
        super.bind(holder)
        // Other holder types get only the hook.
        if (holder is HeaderIconViewHolder) {
            holder.headerView.text = label
            holder.setIconDrawable(icon)
        }
    }

    override fun onClick(holder: TileAdapter.BaseTileViewHolder, view: View) {
        // A tap goes straight to performAction; onBindViewHolder and onWidgetClick are not
        // reached.
        performAction(holder, view)
    }

    /** The card's action; the base records nothing and leaves the list as it is. */
    open fun performAction(holder: TileAdapter.BaseTileViewHolder, view: View) {}
}
