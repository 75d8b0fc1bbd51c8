package dralalio.launcher.widget

import android.app.Activity
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProviderInfo
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.os.Process
import android.os.UserManager
import dralalio.launcher.core.LauncherComponent
import dralalio.launcher.imported.WidgetHost
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import unnamed.PrimaryWidgetPreviewScreen
import unnamed.WidgetEntry
import unnamed.WidgetTile
import java.lang.ref.WeakReference

/**
 * Picks, binds and configures the home-screen widget through the launcher's AppWidgetHost.
 */
class WidgetManager private constructor(private val component: LauncherComponent) {
    private val context: Context = component.context
    private val appWidgetManager: AppWidgetManager = AppWidgetManager.getInstance(context)
    val widgetHost = WidgetHost(context, HOST_ID)

    /** A widget is on the home screen already, so a picked one replaces it. */
    val isReplaceMode: Boolean get() = component.repository.widgetHolder.widgetItem != null

    /** The home activity (the one shown, or the picker's); bind and configure screens return to it. */
    private var activityRef: WeakReference<Activity>? = null

    /** The widget id waiting for its bind permission or configuration result. */
    private var pendingWidgetId = -1

    /** Installed widget providers of every profile. */
    val providers: List<AppWidgetProviderInfo>
        get() {
            val userManager = context.getSystemService(Context.USER_SERVICE) as UserManager
            // Providers are listed one profile at a time, so work-profile widgets are included.
            return userManager.userProfiles.flatMap { appWidgetManager.getInstalledProvidersForProfile(it) }
        }

    fun register(listener: WidgetHost.ProvidersListener) = widgetHost.register(listener)

    /**
     * The home screen is shown: the host takes the widgets' updates, and a picker opened from the
     * settings asks for permissions and configuration from this activity.
     */
    fun onStart(activity: Activity) {
        // A weak reference, so a destroyed activity is not kept alive. A cleared reference makes
        // addWidget give up and free the id.
        activityRef = WeakReference(activity)
        widgetHost.startListening()
    }

    /** The home screen is hidden: the host stops taking updates. */
    fun onStop() = widgetHost.stopListening()

    fun unregister(listener: WidgetHost.ProvidersListener) = widgetHost.unregister(listener)

    /**
     * Opens the widget picker.
     */
    fun pickWidget(activity: Activity) {
        // The picker opens through the component, so this activity is remembered for the bind and
        // configure results.
        activityRef = WeakReference(activity)
        PrimaryWidgetPreviewScreen.open(component)
    }

    /**
     * Binds a new widget of the provider. When the launcher may not bind it yet, the user is asked
     * for the permission first; a provider with a configuration activity is configured next.
     */
    fun addWidget(info: AppWidgetProviderInfo) {
        // Allocated before binding. Every failure after this must free the id, through
        // cancelPending or finishAdding.
        val widgetId = widgetHost.allocateAppWidgetId()
        // Only one widget can be pending at a time. A new add overwrites this id.
        pendingWidgetId = widgetId
        // A provider of this user is bound in the user's own form; one of a work profile names its profile.
        val bound = if (info.profile == Process.myUserHandle()) {
            // Returns false when the launcher may not yet bind this provider.
            appWidgetManager.bindAppWidgetIdIfAllowed(widgetId, info.provider, null)
        } else {
            appWidgetManager.bindAppWidgetIdIfAllowed(widgetId, info.profile, info.provider, null)
        }
        if (bound) {
            configureWidget(widgetId, info)
            return
        }
        // Without an activity the permission screen cannot be shown, so the id is freed.
        val activity = activityRef?.get()
        if (activity == null) {
            cancelPending()
            return
        }
        val intent = Intent(AppWidgetManager.ACTION_APPWIDGET_BIND)
            .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId)
            .putExtra(AppWidgetManager.EXTRA_APPWIDGET_PROVIDER, info.provider)
            .putExtra(AppWidgetManager.EXTRA_APPWIDGET_PROVIDER_PROFILE, info.profile)
        try {
            // The user's answer comes back to onActivityResult with REQUEST_BIND.
            activity.startActivityForResult(intent, REQUEST_BIND)
        } catch (e: ActivityNotFoundException) {
            cancelPending()
        }
    }

    private fun configureWidget(widgetId: Int, info: AppWidgetProviderInfo) {
        val activity = activityRef?.get()
        // No configure activity, or nothing to start one from: the widget is stored as it was
        // bound.
        if (info.configure == null || activity == null) {
            finishAdding(widgetId)
            return
        }
        try {
            // Intent flags 0 and no options. The result comes back with REQUEST_CONFIGURE.
            widgetHost.startAppWidgetConfigureActivityForResult(activity, widgetId, 0, REQUEST_CONFIGURE, null)
        } catch (e: ActivityNotFoundException) {
            // If the configure screen cannot start, the widget is stored without configuration.
            finishAdding(widgetId)
        }
    }

    /**
     * Handles the results of the bind permission and configuration screens.
     *
     * @return true if the request was the widget manager's.
     */
    fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?): Boolean {
        // Other request codes are left to the caller, which gets false.
        if (requestCode != REQUEST_BIND && requestCode != REQUEST_CONFIGURE) return false
        activityRef = WeakReference(activity)
        // The id from the result takes precedence. Without data or that extra, the pending id is
        // used.
        val widgetId = data?.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, pendingWidgetId) ?: pendingWidgetId
        // On cancel, or when there is no id at all, the pending id is freed and the request is
        // still claimed.
        if (resultCode != Activity.RESULT_OK || widgetId == -1) {
            cancelPending()
            return true
        }
        if (requestCode == REQUEST_BIND) {
            // The provider info is read from the system again. Null means the bind did not take
            // effect.
            val info = appWidgetManager.getAppWidgetInfo(widgetId)
            if (info == null) cancelPending() else configureWidget(widgetId, info)
        } else {
            finishAdding(widgetId)
        }
        return true
    }

    /**
     * Sets the margin style of the home-screen widget: 0 default, 2 filled (no margins).
     */
    fun setWidgetStyle(style: Int) {
        // Only a WidgetTile can be styled. Any other item is left unchanged.
        val tile = component.repository.widgetHolder.widgetItem as? WidgetTile ?: return
        // The style is set in memory first, and the database write follows on IO.
        tile.marginStyle = style
        component.launch {
            withContext(Dispatchers.IO) {
                component.database.widgetDao().updateMarginStyle(tile.dbItem.id, style)
            }
            component.repository.widgetHolder.widgetItem = tile
        }
    }

    /**
     * Takes the home-screen widget away: its row is deleted and its id is freed.
     */
    fun removeWidget() {
        val tile = component.repository.widgetHolder.widgetItem as? WidgetTile ?: return
        // Cleared from the holder first, so the screen drops the widget before its row is deleted.
        component.repository.widgetHolder.widgetItem = null
        widgetHost.deleteAppWidgetId(tile.widgetId)
        component.launch {
            withContext(Dispatchers.IO) { component.database.widgetDao().delete(tile.dbItem.id) }
            // The layout is notified only after the row is gone.
            component.layoutManager.notifyChanged()
        }
    }

    private fun cancelPending() {
        // -1 means nothing is pending, so a repeated call does nothing.
        if (pendingWidgetId != -1) {
            widgetHost.deleteAppWidgetId(pendingWidgetId)
            pendingWidgetId = -1
        }
    }

    /**
     * Stores the bound widget and puts it on the home screen in place of the previous one.
     */
    private fun finishAdding(widgetId: Int) {
        // Cleared first, so a later cancelPending cannot delete the id being stored here.
        pendingWidgetId = -1
        val info = appWidgetManager.getAppWidgetInfo(widgetId)
        // No info means no provider is bound to this id. The id is freed and nothing is stored.
        if (info == null) {
            widgetHost.deleteAppWidgetId(widgetId)
            return
        }
        val userManager = context.getSystemService(Context.USER_SERVICE) as UserManager
        val previous = component.repository.widgetHolder.widgetItem as? WidgetTile
        component.launch {
            val entry = withContext(Dispatchers.IO) {
                val dao = component.database.widgetDao()
                // The previous widget's row is deleted before the new row is inserted.
                if (previous != null) dao.delete(previous.dbItem.id)
                // The height in dp comes from the provider's minimum: minHeight 220 px at density
                // 2.75 gives 80. The id 0 is replaced by the id that insert returns.
                val newEntry = WidgetEntry(
                    0, info.provider.packageName, info.provider.className,
                    userManager.getSerialNumberForUser(info.profile), widgetId,
                    (info.minHeight / context.resources.displayMetrics.density).toInt(),
                    100, 0, 0, "", ""
                )
                // The entry is rebuilt with the returned row id, because later updates and
                // removeWidget use dbItem.id.
                val id = dao.insert(newEntry).toInt()
                WidgetEntry(
                    id, newEntry.packageName, newEntry.className, newEntry.user, newEntry.widgetId,
                    newEntry.heightDp, newEntry.percent, newEntry.flags, newEntry.marginStyle,
                    newEntry.parentId, newEntry.position
                )
            }
            // The old widget id is freed only after its row has been deleted.
            if (previous != null) widgetHost.deleteAppWidgetId(previous.widgetId)
            val tile = WidgetTile(component, entry)
            tile.updateFromProviderInfo(info)
            // The provider's height, kept within its resize limits, is the one stored.
            tile.applyMaxHeight(tile.clampToResizeHeight(tile.height))
            // The clamped height is written on IO before the tile is published.
            withContext(Dispatchers.IO) { tile.saveHeight() }
            // The tile reaches the holder only after it is stored, and the home screen is shown
            // afterwards.
            component.repository.widgetHolder.widgetItem = tile
            component.screenStack.goHome()
        }
    }

    companion object {
        /**
         * Widget ids belong to this host id at the system. A different host id no longer reaches
         * the widgets already bound.
         */
        private const val HOST_ID = 1024
        /**
         * onActivityResult claims both codes, so they must not clash with the activity's other
         * request codes.
         */
        const val REQUEST_BIND = 5410
        const val REQUEST_CONFIGURE = 5411

        fun create(component: LauncherComponent): WidgetManager = WidgetManager(component)
    }
}
