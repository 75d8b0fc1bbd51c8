/*
 * An ItemInfo that is available exactly when its package has a launch intent, uses its icon as its
 * banner, and opens by starting that launch intent in a new task.
 */
package unnamed

import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.View
import dralalio.launcher.core.AppComponent
import dralalio.launcher.core.LauncherComponent
import dralalio.launcher.savesystem.sql.SqlRecord
import dralalio.launcher.util.PackageUserKey

/**
 * A launcher item of the media section, of the kind [mediaType]; opening it starts its app.
 */
class TypedMediaItem(
    host: AppComponent,
    key: PackageUserKey,
    record: SqlRecord,
    val mediaType: Int
) : ItemInfo(host, key, record) {

    override val isAvailable: Boolean
        get() = getContext().packageManager.getLaunchIntentForPackage(packageUser.packageName) != null

    override val banner: Drawable?
        get() = icon

    override fun open(launcher: LauncherComponent, v: View?, iv: AdapterItem?, opts: Bundle?) {
        val intent = getContext().packageManager.getLaunchIntentForPackage(packageUser.packageName)
        // With no launch intent, the failure is reported and the method returns before starting
        // anything or opening the row.
        if (intent == null) {
            CrashReporter.reportError(getContext())
            return
        }
        // FLAG_ACTIVITY_NEW_TASK is added to the launch intent before it is started.
        getContext().startActivity(intent.addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK), opts)
        // After starting, passes the given row to the two-argument open.
        iv?.let { open(launcher, it) }
    }
}
