/*
 * Identifies a launchable activity by its component plus an optional user. Every constructor
 * funnels into the primary one, and equality and hashing use both parts.
 */
package dralalio.launcher.util

import android.content.ComponentName
import android.content.pm.LauncherActivityInfo
import android.os.UserHandle
import dralalio.launcher.core.AppComponent
import unnamed.StorageRecord

class ActivityKey {
	
	val component: ComponentName
	
	/**
	 * Null is a valid value, and two keys with null users match when their components match.
	 */
	val user: UserHandle?
	
	constructor(component: ComponentName, user: UserHandle?) {
		this.component = component
		this.user = user
	}
	
	constructor(packageName: String, activityName: String, user: UserHandle?) : this(ComponentName(packageName, activityName), user)
	
	constructor(componentKey: PackageUserKey, className: String) : this(ComponentName(componentKey.packageName, className), componentKey.user)
	
	constructor(info: LauncherActivityInfo) : this(info.componentName, info.user)
	
	/**
	 * Reads item.title as the package and item.description as the class, with null becoming empty,
	 * and looks up the user from the serial in item.createdAt.
	 */
	constructor(context: AppComponent, item: StorageRecord) : this(item.title.orEmpty(), item.description.orEmpty(),
		context.userCache.getUserForSerial(item.createdAt)
	)
	
	val packageName: String
		get() { return component.packageName }
	
	val className: String
		get() { return component.className }

	override fun equals(other: Any?): Boolean {
		if (this === other) return true
		if (other !is ActivityKey) return false
		
		return if (component != other.component) false else user == other.user
	}

	override fun hashCode(): Int {
		var result = component.hashCode()
		result = 31 * result + (user?.hashCode() ?: 0)
		return result
	}

	/**
	 * Drops the class name, keeping only the package and the user.
	 */
	fun toPackageUser(): PackageUserKey {
		return PackageUserKey(packageName, user)
	}

	override fun toString(): String {
		return "Dgjn3BKzdvo7UFEd(Lgjn3BKzdvo7VVUJbg=${this.component}, OBTv3jW8ffAjfg=${this.user})"
	}
	
}
