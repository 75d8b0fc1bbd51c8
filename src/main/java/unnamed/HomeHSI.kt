package unnamed

import dralalio.launcher.core.LauncherComponent

/**
 * A card of the home screen. [priority] orders the cards and names their kind (1 clock,
 * 4/6 media, 5/10 warning, 8 favorite, 11 prediction).
 */
abstract class HomeHSI(launcher: LauncherComponent, viewType: Int, val priority: Int) : AdapterItem(launcher, viewType) {
    /**
     * Same value as priority under another name.
     */
    val type: Int get() = priority

    override fun priority(): Int = priority
}
