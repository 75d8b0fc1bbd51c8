package unnamed

import android.content.Context
import android.os.Process
import android.os.UserHandle
import android.os.UserManager
import dralalio.launcher.util.LauncherUtils

/**
 * The device's user profiles by serial number, which the stored records keep instead of handles,
 * and the profiles whose apps are hidden (those paused in quiet mode).
 */
class UserCache(context: Context) {

    private val userManager = context.getSystemService(Context.USER_SERVICE) as UserManager

    private val users = HashMap<Long, UserHandle?>()

    fun getUserForSerial(serial: Long): UserHandle? =
        synchronized(users) { users.getOrPut(serial) { userManager.getUserForSerialNumber(serial) } }

    /** The serial number of [user]; the launcher's own user when null. */
    fun userSerial(user: UserHandle?): Long = userManager.getSerialNumberForUser(user ?: Process.myUserHandle())

    /** Forgets the profiles looked up so far, after one is added or removed. */
    fun reset() = synchronized(users) { users.clear() }

    /**
     * Built anew on each read, so it follows the current quiet mode of each profile.
     */
    val userFilter: UserFilters.Filter
        get() = UserFilters.Filter(
            if (LauncherUtils.isApi24OrLater) userManager.userProfiles.filter { userManager.isQuietModeEnabled(it) }.toSet()
            else emptySet()
        )
}
