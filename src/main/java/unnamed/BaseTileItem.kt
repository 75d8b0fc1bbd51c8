package unnamed

import android.content.Context
import android.content.Intent
import android.os.Bundle
import dralalio.launcher.core.LauncherComponent

/**
 * A card of the home list at a fixed place ([index]) that starts activities from its views.
 */
abstract class BaseTileItem(
    launcher: LauncherComponent,
    viewType: Int,
    itemId: Long,
    private val index: Int
) : AdapterItem(launcher, viewType, itemId), OrderedItem {

    val controller: LauncherComponent get() = launcher

    /**
     * The index is fixed when the card is built.
     */
    override fun getIndex(): Int = index

    /** The number of grid cells the card spans. */
    open fun getSpanSize(): Int = 1

    /** The context activities are started from. */
    fun homeScreenLauncher(): Context = context

    fun launch(from: Context, intent: Intent, options: Bundle?) {
        // Starts from the given context as it is: unlike startActivitySafely, no new-task flag is
        // added here.
        from.startActivity(intent, options)
    }
}
