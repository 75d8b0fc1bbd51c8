package unnamed

import android.os.UserHandle

object UserFilters {
    /** The set of profiles whose apps are hidden. */
    class Filter(private val users: Set<UserHandle>) {
        /**
         * A null user is in no set, so it is never hidden.
         */
        fun contains(user: UserHandle?): Boolean = user != null && user in users
    }
}
