/*
 * Loads remote config, default preferences and a launcher state snapshot at the same time on a
 * main-thread scope, then blocks the caller until all three are ready and builds a
 * LauncherComponent from them. Call initPendingConfig before finishOnMainThread; otherwise the
 * latter fails on pendingConfig. Once the component exists, subsystems are set up, stored-version
 * migrations run, and then either a boot run starts or items are reinitialized if the system state
 * changed. The stored boot state and version code are kept in default preferences.
 */
package dralalio.launcher.core

import android.content.Context
import android.content.SharedPreferences
import android.preference.PreferenceManager

import dralalio.launcher.util.LauncherUtils
import dralalio.launcher.util.RemoteConfigLoader
import dralalio.launcher.util.SystemStateTracker

import com.google.firebase.remoteconfig.FirebaseRemoteConfig

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking

import unnamed.BootRunner
import unnamed.DataBaseProvider
import unnamed.LauncherItemReinitializer

class BootManager(private val context: Context) : CoroutineScope by MainScope() {

    /**
     * Stays null until initPendingConfig runs, and finishOnMainThread depends on it being set.
     */
    var pendingConfig: PendingConfig? = null
        private set

    class PendingConfig(
            private val context: Context,
            private val remoteConfigDeferred: Deferred<FirebaseRemoteConfig>,
            private val prefsDeferred: Deferred<SharedPreferences>,
            private val dbDeferred: Deferred<LauncherStateSnapshot>
    ) {

        /**
         * All three tasks are already running, so the total wait is about as long as the slowest
         * one, not the sum. An exception thrown inside any deferred is rethrown here.
         */
        suspend fun await(): LauncherComponent.Dependencies {
            val prefs = prefsDeferred.await()
            val remoteConfig = remoteConfigDeferred.await()
            val db = dbDeferred.await()
            return LauncherComponent.Dependencies(context, prefs, remoteConfig, db)
        }
    }

    fun initPendingConfig() {
        pendingConfig = buildConfig(context)
    }

    private fun buildConfig(context: Context): PendingConfig {
        // Init remote config async
        val remoteConfigDeferred = RemoteConfigLoader.loadAsync(context, this)

        // Init default preferences async
        val prefsDeferred = async(Dispatchers.IO) {
            // getInt waits until the preference file has loaded, so this read loads it on the IO
            // thread; the value itself is discarded.
            val prefs = PreferenceManager.getDefaultSharedPreferences(context)
            prefs.getInt("dralalio.launcher.key.BOOT_STATE", 0)
            return@async prefs
        }

        // Pre-cache launcher state async
        val dbDeferred = async(Dispatchers.IO) {
            // The database is opened and its snapshot built off the main thread.
            val db = DataBaseProvider.getInstance(context)
            return@async LauncherStateSnapshot(db)
        }

        return PendingConfig(context, remoteConfigDeferred, prefsDeferred, dbDeferred)
    }

    /**
     * runBlocking holds the calling thread until the deferred work and all the setup steps have
     * finished.
     */
    fun finishOnMainThread(): LauncherComponent = runBlocking {
        // Throws NullPointerException if initPendingConfig was never called.
        val config = pendingConfig!!
        val dependencies = config.await()

        // Init components
        val component = LauncherComponent(dependencies)
        component.database.setVersion(25)
        component.jobs.maxPoolSize()
        component.jobs.backgroundExecutor()
        component.notifications.init()
        dralalio.launcher.savesystem.SaveSystem.init(component)

        // Perform upgrades if required
        migrateIfNeeded(component)

        // Run boot/upgrade
        if (shouldRunBoot(component)) {
            BootRunner(component, false)
        } else {
            // Runs only when the boot state says boot is already done.
            if (SystemStateTracker(component).hasStateChanged()) {
                LauncherItemReinitializer(component, 1)
            }
        }

        return@runBlocking component
    }

    /**
     * A missing key reads as 0, so a fresh install runs boot. A value of 1 skips it, and any other
     * value fails check with IllegalStateException.
     */
    private fun shouldRunBoot(component: LauncherComponent): Boolean {
        val prefs = component.preferences
        val bootState = prefs.getInt("dralalio.launcher.key.BOOT_STATE", 0)
        if (bootState == 1) return false
        check(bootState == 0)
        return true
    }

    /**
     * A stored 0 means no version was saved, so new installs get 260 written and then skip every
     * migration.
     */
    private fun readStoredVersion(component: LauncherComponent): Int {
        val version = component.preferences.getInt("dralalio.launcher.key.VERSION_NAME", 0)
        if (version != 0) return version
        // For new installations, mark version as current
        component.preferences.edit().putInt("dralalio.launcher.key.VERSION_NAME", 260).apply()
        return 260
    }

    /**
     * Runs any migration tasks which are required to add backwards compatibility
     * for existing users when upgrade the version.
     */
    private fun migrateIfNeeded(component: LauncherComponent) {
        val storedVersion = readStoredVersion(component)
        // For example, a stored 130 reaches upgradeVersion, while a stored 260 returns here.
        if (storedVersion == 260) return
        upgradeVersion(component, storedVersion, 260)
    }

    /**
     * The blocks add up: oldVersion 130 gets the ≤136, ≤140, ≤153, ≤157 and ≤161 steps but not the
     * first three. Preference edits wait for apply at the end, while refresh and
     * LauncherItemReinitializer run right away.
     */
    private fun upgradeVersion(component: LauncherComponent, oldVersion: Int, newVersion: Int) {
        val prefsEditor = component.preferences.edit()

        if (oldVersion <= 119) {
            prefsEditor.remove("dralalio.launcher.key.HIGH_USAGE_COUNT")
        }

        if (oldVersion <= 120) {
            component.layoutManager.refresh()
        }

        if (oldVersion <= 125) {
            // Reads the preferences themselves, not the editor, so it sees the value from before
            // migration.
            if (!LauncherUtils.isApi25OrLater && component.preferences.getBoolean("dralalio.launcher.key.N_SHORTCUTS_INITIALIZED", false)) {
                // Copy value of N shortcuts state to BP shortcuts
                prefsEditor.putBoolean("dralalio.launcher.key.BP_APP_SHORTCUTS_INITIALIZED", true)
                prefsEditor.putBoolean("dralalio.launcher.key.N_SHORTCUTS_INITIALIZED", false)
            }
        }

        if (oldVersion <= 136) {
            prefsEditor.putBoolean("dralalio.launcher.key.BP_APP_SHORTCUTS_INITIALIZED", false)
            prefsEditor.putBoolean("dralalio.launcher.key.N_SHORTCUTS_INITIALIZED", false)
            LauncherItemReinitializer(component, 2)
        }

        if (oldVersion <= 140) {
            prefsEditor.putBoolean("dralalio.launcher.key.N_SHORTCUTS_INITIALIZED", false)
        }

        if (oldVersion <= 153) {
            prefsEditor.putBoolean("dralalio.launcher.key.WEATHER_ALLOW_LEGACY", true)
        }

        if (oldVersion <= 157) {
            // The put comes after the remove in the same editor, so 156 is what gets stored.
            prefsEditor.remove("dralalio.launcher.key.CHANGELOG_VERSION_CODE")
            prefsEditor.putInt("dralalio.launcher.key.CHANGELOG_VERSION_CODE", 156)
        }

        if (oldVersion <= 161) {
            prefsEditor.putBoolean("dralalio.launcher.key.NEW_YEAR_SPECIAL", true)
        }

        // Update current version code
        prefsEditor.putInt("dralalio.launcher.key.VERSION_NAME", newVersion)

        // apply updates memory at once and writes to disk in the background.
        prefsEditor.apply()
    }

}
