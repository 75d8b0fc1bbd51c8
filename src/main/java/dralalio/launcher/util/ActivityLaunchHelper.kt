package dralalio.launcher.util

import android.os.StrictMode
import unnamed.CrashReporter

object ActivityLaunchHelper {

    fun reportException(throwable: Throwable) = CrashReporter.report(throwable)

    /**
     * Debug builds detect every VM policy violation.
     */
    fun configureVmPolicy(builder: StrictMode.VmPolicy.Builder) {
        // detectAll also turns on checks added in newer platform versions.
        builder.detectAll()
    }
}
