package unnamed

import android.os.UserHandle
import dralalio.launcher.core.LauncherComponent
import dralalio.launcher.core.LauncherHost

/**
 * A work profile became available or unavailable: its apps are shown as usable or greyed out, so
 * the shown rows are rebuilt when it is constructed.
 */
class ManagedProfileHandler(host: LauncherHost, user: UserHandle) {
    init {
        // The launcher's own user causes no rebuild; hosts without a layout manager do nothing.
        if (!UserHelper().isCurrentUser(user)) {
            (host as? LauncherComponent)?.layoutManager?.notifyChanged()
        }
    }
}
