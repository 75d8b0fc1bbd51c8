/*
 * Assembles the launcher's per-host parts on top of LauncherHost and hands most of them this
 * component so they can reach one another. Kotlin runs property initializers and the init block in
 * the order they are written, so each part must be declared after whatever it is given. Settings
 * are built on demand and can be released and rebuilt.
 */
package dralalio.launcher.core

import android.content.Context
import android.content.SharedPreferences
import dralalio.launcher.details.DetailsLauncher
import dralalio.launcher.icon.IconPackManager
import dralalio.launcher.notification.NotificationSettings
import dralalio.launcher.savesystem.sql.DataBase
import dralalio.launcher.scrollbar.ScrollbarController
import dralalio.launcher.settings.SettingsPreferences
import dralalio.launcher.widget.WidgetManager
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import unnamed.ActionsManager
import unnamed.DataSource
import unnamed.GridController
import unnamed.HomeKeyController
import unnamed.HomeScreenController
import unnamed.SystemBroadcastManager

class LauncherComponent(deps: Dependencies) : LauncherHost(deps) {

    val homeKeyController = HomeKeyController(this)

    val widgetManager = WidgetManager.create(this)

    /**
     * This is a var, but broadcastManager and scrollBar keep the instances passed at construction,
     * so reassigning gridController, dataSource or layoutManager later does not reach them.
     */
    var gridController = GridController(this)
    var dataSource = DataSource(jobs)
    var layoutManager = HomeScreenController(this)
    /**
     * Declared after layoutManager and dataSource, which it is given; moving it above them would
     * pass null.
     */
    var scrollBar = ScrollbarController(this, layoutManager, dataSource)
    val detailsLauncher = DetailsLauncher(this)

    var broadcastManager = SystemBroadcastManager(this, gridController)
    var notifications = NotificationSettings(this)
    var menuController = ActionsManager(this)
    val iconProvider = IconPackManager(this)

    private var settingsField: SettingsPreferences? = null

    /** Created on first access; released again by [clearSettings]. */
    val settings: SettingsPreferences get() {
        // Builds the settings on the first read after construction or after clearSettings, then
        // reuses them.
        if(this.settingsField == null) {
            this.settingsField = SettingsPreferences(this)
        }
        return settingsField!!
    }

    /**
     * Unregisters the current instance's listener before dropping it, so the next read of settings
     * builds a new one. Does nothing if no settings were built.
     */
    fun clearSettings() {
        this.settingsField?.unregisterListener()
        this.settingsField = null
    }

    class Dependencies(
        val context: Context,
        val preferences: SharedPreferences,
        val remoteConfig: FirebaseRemoteConfig,
        val stateSnapshot: LauncherStateSnapshot,
    ) {
        /**
         * The database is taken from stateSnapshot, not passed in on its own.
         */
        val database: DataBase = stateSnapshot.database
    }

    // The home screen's parts (HomeActivity and the modes it shows).
    val screenStack = unnamed.ScreenStack(this)
    val uiState = unnamed.UiState(this)
    val toolbarModel = unnamed.ToolbarModel(this)
    val homeController = unnamed.HomeController(this)
    val dialogQueue = unnamed.DialogQueue()
    /** The same queue as [dialogQueue]. */
    val actionQueue: unnamed.DialogQueue get() = dialogQueue
    val intentHandler = unnamed.IntentHandler()
    val dragState = unnamed.DragState()
    val demo = unnamed.Demo(this)
    val analytics = unnamed.Analytics(this)
    /** The same object as [analytics]. */
    val tracker: unnamed.Analytics get() = analytics
    val weather = dralalio.launcher.weather.WeatherSource(this)
    val homeLayout = unnamed.HomeLayout(this)
    val screenNavigator = unnamed.ScreenNavigator(this)

    /**
     * Runs after every property declared above it but before networkMonitor, server, themeNotifier
     * and labelFormatter are set, so nothing these calls reach may use those four.
     */
    init {
        layoutManager.initScreens()
        homeKeyController.onResume()
        broadcastManager.start()
    }

    // The weather and settings parts' members.
    val networkMonitor = dralalio.launcher.weather.NetworkMonitor(appContext)
    val server = dralalio.launcher.weather.ServerConnection()
    val themeNotifier = dralalio.launcher.settings.ThemeNotifier(this)
    val labelFormatter = unnamed.LabelNormalizer(this)
}
