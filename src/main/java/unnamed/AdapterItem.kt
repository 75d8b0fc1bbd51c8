package unnamed

import android.content.Context
import android.view.View
import dralalio.launcher.core.LauncherComponent
import dralalio.launcher.scrollbar.RowItem
import dralalio.launcher.util.IdGenerator
import kotlinx.coroutines.CoroutineScope

/**
 * One row of a launcher list. The adapter asks it for its view type, binds it to a holder and
 * forwards taps to it.
 */
abstract class AdapterItem(val launcher: LauncherComponent, private val viewType: Int, private val itemId: Long) {

    /**
     * The id comes from IdGenerator's sequence, so such an item matches another by isSameAs only
     * when they share that id.
     */
    constructor(launcher: LauncherComponent, viewType: Int) : this(launcher, viewType, IdGenerator.nextSequence())

    val context: Context get() = launcher.appContext

    /** Loads started for a row run on the component's scope. */
    val scope: CoroutineScope get() = launcher

    var swipeMode: Int = 0

    fun getItemId(): Long = itemId

    open fun getViewType(): Int = viewType

    open fun priority(): Int = 0

    open fun getSectionItem(): RowItem? = null

    open fun isSameAs(other: AdapterItem): Boolean = itemId == other.itemId

    open fun isSameItem(other: AdapterItem): Boolean = isSameAs(other)

    /**
     * Unless a subclass overrides equals, this is identity, so a rebuilt item always counts as
     * changed.
     */
    open fun areContentsEqual(other: AdapterItem): Boolean = this == other

    open fun bind(holder: TileAdapter.BaseTileViewHolder) {
        onBindViewHolderInternal(holder)
    }

    open fun onBindViewHolderInternal(holder: TileAdapter.BaseTileViewHolder) {}

    /**
     * A tap runs onClick, then onBindViewHolder, then onWidgetClick; overriding an earlier step
     * skips the later ones unless it calls super.
     */
    open fun onClick(holder: TileAdapter.BaseTileViewHolder, view: View) {
        onBindViewHolder(holder, view)
    }

    /** Tap on the bound row. */
    open fun onBindViewHolder(holder: TileAdapter.BaseTileViewHolder, view: View) {
        onWidgetClick(holder, view)
    }

    open fun onWidgetClick(holder: TileAdapter.BaseTileViewHolder, view: View) {}

    open fun onLongClick(holder: TileAdapter.BaseTileViewHolder, view: View): Boolean = false

    open fun onChildMoved(fromPosition: Int, toPosition: Int) {}
}
