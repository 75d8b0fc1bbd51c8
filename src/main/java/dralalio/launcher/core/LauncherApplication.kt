/*
 * Keeps one LauncherComponent per process in the companion object. onCreate sets up debug tools
 * and then calls initialize, which creates a BootManager and starts its pending config. The first
 * obtainComponent call finishes boot on the calling thread and caches the result. onTerminate
 * releases the component and clears it.
 */
package dralalio.launcher.core

import android.app.Application
import android.content.Context
import android.content.pm.ApplicationInfo
import android.os.StrictMode
import dralalio.launcher.util.ActivityLaunchHelper
import unnamed.DebugTools

class LauncherApplication : Application() {
    companion object {
        private var component: LauncherComponent? = null

        private var bootManager: BootManager? = null

        fun initialize(context: Context) {
            // This check only catches calls made after a component exists; a repeat call before
            // obtainComponent replaces the BootManager.
            if (component != null) {
                val exception = RuntimeException("MainViewModel already initialized")
                ActivityLaunchHelper.reportException(exception)
                return
            }
            bootManager = BootManager(context).apply {
                initPendingConfig()
            }
        }

        fun obtainComponent(
            context: Context,
        ): LauncherComponent {
            if (component != null) {
                return component!!
            }
            // Throws if initialize never ran, because bootManager is still null.
            val result = bootManager!!.finishOnMainThread()
            component = result
            // Dropped once used; later calls return early at the cached component check.
            bootManager = null
            return result
        }

        /**
         * Whether the installed app is marked debuggable.
         */
        var isDebuggable = false
            private set
    }

    override fun onCreate() {
        super.onCreate()

        configureDebugTools()
        initialize(this)
    }

    override fun onTerminate() {
        super.onTerminate()
        component?.release()
        component = null
    }

    private fun configureStrictMode() {
        val threadPolicyBuilder =
            with(StrictMode.ThreadPolicy.Builder()) {
                // Detects every thread violation except disk reads and writes, logging each one
                // and showing a dialog.
                detectAll()
                permitDiskReads()
                permitDiskWrites()
                penaltyLog()
                penaltyDialog()
                build()
            }
        StrictMode.setThreadPolicy(threadPolicyBuilder)
        val vmPolicy =
            with(StrictMode.VmPolicy.Builder()) {
                ActivityLaunchHelper.configureVmPolicy(this)
                penaltyLog()
                build()
            }
        StrictMode.setVmPolicy(vmPolicy)
    }

    private fun configureDebugTools() {
        // True when the FLAG_DEBUGGABLE bit is set in the installed app's flags.
        isDebuggable = 0 != (applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE)
        if (!isDebuggable) {
            return
        }

        DebugTools.addLogger(DebugTools.DebugLogger())
        configureStrictMode()
    }
}
