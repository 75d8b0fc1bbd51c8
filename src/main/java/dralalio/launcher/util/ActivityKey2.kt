/*
 * Identifies a launcher activity by its component name together with a per-user number, so the
 * same activity under different users stays distinct. Both secondary constructors delegate to the
 * primary one, and toPackageKey drops the class name to key the whole package under the same user.
 */
package dralalio.launcher.util

import android.content.ComponentName
import android.content.pm.LauncherActivityInfo
import android.os.UserManager

class ActivityKey2(
    val componentName: ComponentName,
    private val userId: Long
) {
    constructor(packageName: String, className: String, userId: Long) : this(
        componentName = ComponentName(packageName, className),
        userId = userId
    )

    /**
     * The user number stored here is the serial number UserManager gives for the activity's user.
     */
    constructor(userManager: UserManager, info: LauncherActivityInfo) : this(
        componentName = info.componentName,
        userId = userManager.getSerialNumberForUser(info.user)
    ) {}

    fun toPackageKey(): PackageKey {
        return PackageKey(getPackageName(), userId)
    }

    fun getPackageName(): String {
        return componentName.packageName
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is ActivityKey2) return false
        if (componentName != other.componentName) return false
        return if (userId != other.userId) false else true
    }

    /**
     * Mixes the same two fields that equals compares, so equal keys always hash alike.
     */
    override fun hashCode(): Int = this.componentName.hashCode() * 31 + userId.hashCode()

    override fun toString(): String = "Dgjn3BKzdvo7UFEd(Lgjn3BKzdvo7VVUJbg=${this.componentName}, OBTv3jW8ffAjfg=${this.userId})"
}
