package dralalio.launcher.savesystem

import android.content.Context
import android.os.Process
import android.os.UserHandle
import android.os.UserManager
import dralalio.launcher.core.AppComponent
import dralalio.launcher.util.LauncherUtils
import unnamed.UserFilters

/**
 * The user profiles that app records are stored for: their serial numbers, and the profiles
 * whose apps are hidden because the profile is paused (quiet mode).
 */
class UserProfiles(context: Context) {

    private val userManager = context.getSystemService(Context.USER_SERVICE) as UserManager

    val userFilter: UserFilters.Filter
        get() = UserFilters.Filter(
            if (LauncherUtils.isApi24OrLater) userManager.userProfiles.filter { userManager.isQuietModeEnabled(it) }.toSet()
            else emptySet()
        )

    /** The stored serial number of [user]; the launcher's own user when null. */
    fun userSerial(user: UserHandle?): Long = userManager.getSerialNumberForUser(user ?: Process.myUserHandle())
}

/** The component's user profiles, as the record factories read them. */
val AppComponent.modifiedAt: UserProfiles get() = UserProfiles(appContext)
