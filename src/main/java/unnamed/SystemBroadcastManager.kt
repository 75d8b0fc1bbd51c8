/*
 * Listens for system broadcasts that affect the launcher and routes each one to the matching
 * component: locale changes, wallpaper or artwork changes, managed-profile events and legacy
 * shortcut installs. start must run first, because it registers the manager for release, takes the
 * launcher's context and then swaps in a new receiver. ActionReceiver passes every delivery to
 * handleIntent, which dispatches on the action. release unregisters the receiver.
 */
package unnamed

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.UserHandle
import dralalio.launcher.core.LauncherComponent
import dralalio.launcher.core.Releasable
import dralalio.launcher.util.LauncherUtils
import dralalio.launcher.util.SystemStateTracker

class SystemBroadcastManager(
    private val launcher: LauncherComponent,
    callbacks: ReceiverCallback
) : Releasable {

    private var context: Context? = null
    private var receiver: BroadcastReceiver? = null

    /**
     * Relies on start having set context; if it runs earlier, context!! throws
     * NullPointerException.
     */
    private fun registerReceiver(): Unit {
        receiver = ActionReceiver()

        val filter = IntentFilter()
        filter.addAction(Intent.ACTION_LOCALE_CHANGED)
        // Wallpaper and artwork actions are added only when usesMuzei is false. The check in
        // handleIntent relies on this and throws IllegalStateException if such an action arrives
        // otherwise.
        if (!LauncherUtils.usesMuzei) {
            filter.addAction(Intent.ACTION_WALLPAPER_CHANGED)
            filter.addAction("com.google.android.apps.muzei.ACTION_ARTWORK_CHANGED")
        }
        filter.addAction(Intent.ACTION_MANAGED_PROFILE_ADDED)
        filter.addAction(Intent.ACTION_MANAGED_PROFILE_REMOVED)
        if (LauncherUtils.isApi24OrLater) {
            filter.addAction(Intent.ACTION_MANAGED_PROFILE_AVAILABLE)
            filter.addAction(Intent.ACTION_MANAGED_PROFILE_UNAVAILABLE)
            filter.addAction(Intent.ACTION_MANAGED_PROFILE_UNLOCKED)
        }
        // Shortcut-install broadcasts are listened for only below API 26.
        if (!LauncherUtils.isApi26OrLater) filter.addAction("com.android.launcher.action.INSTALL_SHORTCUT")

        // The filter holds other apps' broadcasts (Muzei's artwork), so from API 33 the receiver is
        // registered as exported.
        if (Build.VERSION.SDK_INT >= 33) context!!.registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED)
        else context!!.registerReceiver(receiver, filter)
    }

    fun unregisterReceiver() {
        // Acts only when a receiver exists, so repeated calls are no-ops. Nulling the field stops
        // a second unregisterReceiver call on the same receiver.
        receiver?.let {
            context!!.unregisterReceiver(it)
            receiver = null
        }
    }

    fun handleIntent(c: Context, intent: Intent) {
        val action = intent.action
        // A null action is ignored, and actions not listed here fall through with no effect.
        when {
            action == null -> Unit

            (action == Intent.ACTION_WALLPAPER_CHANGED
                    || action == "com.google.android.apps.muzei.ACTION_ARTWORK_CHANGED") -> {
                check(!LauncherUtils.usesMuzei)
                launcher.themeManager.checkWallpaperUpdate(true)
            }

            action == Intent.ACTION_LOCALE_CHANGED -> {
                // A LauncherItemReinitializer is created only when SystemStateTracker reports a
                // changed state; the new object is not stored.
                if (launcher.let { SystemStateTracker(it).hasStateChanged() })
                    LauncherItemReinitializer(launcher, 1)
            }

            (action == Intent.ACTION_MANAGED_PROFILE_REMOVED
                    || action == Intent.ACTION_MANAGED_PROFILE_ADDED) -> {
                launcher.run {
                    userCache.reset()
                    widgetManager.widgetHost.reset()
                }
            }

            (action == Intent.ACTION_MANAGED_PROFILE_AVAILABLE
                    || action == Intent.ACTION_MANAGED_PROFILE_UNAVAILABLE
                    || action == Intent.ACTION_MANAGED_PROFILE_UNLOCKED) -> {
                // With no EXTRA_USER handle, handleIntent returns early.
                val profile = intent.getParcelableExtra<UserHandle>(Intent.EXTRA_USER) ?: return

                // UNLOCKED passes the same extra check but triggers nothing further; only
                // AVAILABLE and UNAVAILABLE create a ManagedProfileHandler.
                if (action == Intent.ACTION_MANAGED_PROFILE_AVAILABLE
                        || action == Intent.ACTION_MANAGED_PROFILE_UNAVAILABLE) {
                    ManagedProfileHandler(launcher, profile)
                }
            }

            action == "com.android.launcher.action.INSTALL_SHORTCUT" -> {
                launcher.iconManager.handleShortcut(intent)
            }
        }
    }

    override fun release() {
        unregisterReceiver()
    }

    fun start() {
        launcher.addReleasable(this)
        context = launcher.context

        // Unregistering first means a second start leaves one registered receiver, not two.
        unregisterReceiver()
        registerReceiver()
    }

    /**
     * Declared inner so that onReceive can call the enclosing manager's handleIntent.
     */
    inner class ActionReceiver : BroadcastReceiver() {
        override fun onReceive(c: Context, intent: Intent) = handleIntent(c, intent)
    }
}
