package unnamed

import android.os.Process
import android.os.UserHandle

/**
 * Tells the launcher's own user apart from work profiles and other users.
 */
class UserHelper {

    /**
     * UserHandle equality compares the user id, so any instance of this user matches.
     */
    fun isCurrentUser(user: UserHandle): Boolean = user == Process.myUserHandle()
}
