/*
 * Maps the layout mode, and on the home page the item kind, to a string key. Mode 0 splits by item
 * class and HomeHSI priority, and other modes map to a fixed key.
 */
package unnamed

import dralalio.launcher.core.LauncherComponent

object HomePageKeyResolver {
    fun resolveKey(launcher: LauncherComponent, item: AdapterItem): String {
        val type = launcher.layoutManager.modeId
        // 主页上的条目按类型细分
        if (type == 0) {
            return when (item) {
                is OnboardingPromptItem -> "home_tutorial"
                is HomeHSI -> when (item.priority) {
                    1 -> "home_clock"
                    5 -> "home_warning"
                    10 -> "home_warning"
                    4 -> "home_media"
                    6 -> "home_media"
                    8 -> "home_favorite"
                    11 -> "home_prediction"
                    else -> "home_misc"
                }

                else -> "home_misc"
            }
        }

        // Reached only for non-zero modes. For example, mode 5 gives "search" and mode 3 gives
        // "unknown".
        return when (type) {
            1 -> "all"
            2 -> "blacklist"
            5 -> "search"
            else -> "unknown"
        }
    }
}
