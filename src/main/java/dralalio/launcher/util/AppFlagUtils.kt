package dralalio.launcher.util

import android.content.pm.ApplicationInfo

object AppFlagUtils {
    /** System apps that cannot be uninstalled are flagged. */
    fun isFlagged(ai: ApplicationInfo): Boolean = (ai.flags and ApplicationInfo.FLAG_SYSTEM) != 0
}
