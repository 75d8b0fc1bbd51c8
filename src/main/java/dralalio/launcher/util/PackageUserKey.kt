/*
 * Identifies a package for one user, with data-class equality and hashing over both the package
 * name and the user handle. Secondary constructors derive the pair from a notification, an icon
 * entry, or a user serial resolved through userCache.
 */
package dralalio.launcher.util

import android.os.UserHandle
import android.service.notification.StatusBarNotification
import dralalio.launcher.core.AppComponent
import unnamed.IconEntry

data class PackageUserKey(
    var packageName: String,
    var user: UserHandle?
) {

    constructor(component: AppComponent, packageName: String, userSerial: Long) : this(packageName, component.userCache.getUserForSerial(userSerial))

    constructor(notification: StatusBarNotification) : this(
        notification.packageName,
        notification.user
    )

    constructor(component: AppComponent, entry: IconEntry) : this(
        entry.packageName,
        component.userCache.getUserForSerial(entry.userSerial)
    )

    constructor() : this("", null)

    /**
     * Overwrites both fields in place, which changes equals and hashCode.
     */
    fun updateFrom(notification: StatusBarNotification) {
        packageName = notification.packageName
        user = notification.user
    }

    override fun toString(): String {
        return "HQbpxxy6dsE8fkY(PQbpxxy6dtoudlE='$packageName', OBTv3jW8ffAjfg=$user)"
    }

}
