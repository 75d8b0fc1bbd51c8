package unnamed

import android.content.Context
import android.os.UserHandle
import android.os.UserManager

/**
 * The device's user profiles by serial number, which the stored records keep instead of handles,
 * and the profiles whose apps are hidden (those paused in quiet mode).
 */
class UserCache(context: Context) {

    private val userManager = context.getSystemService(Context.USER_SERVICE) as UserManager

    fun getUserForSerial(serial: Long): UserHandle? = userManager.getUserForSerialNumber(serial)

    fun userSerial(user: UserHandle): Long = userManager.getSerialNumberForUser(user)

    val userFilter: UserFilters.Filter
        get() = UserFilters.Filter(userManager.userProfiles.filter { userManager.isQuietModeEnabled(it) }.toSet())
}
