package unnamed

import android.content.Context
import android.util.Log
import android.widget.Toast
import dralalio.launcher.R

/**
 * Reports the errors that the launcher catches: each is logged, and a call that names a context
 * also tells the user that the action failed.
 */
object CrashReporter {
    private const val TAG = "Launcher"

    @JvmStatic
    fun report(throwable: Throwable) {
        Log.e(TAG, throwable.toString(), throwable)
    }

    @JvmStatic
    fun reportError(context: Context) {
        Toast.makeText(context, R.string.error_action_failed, Toast.LENGTH_SHORT).show()
    }

    @JvmStatic
    fun reportError(context: Context, throwable: Throwable) {
        report(throwable)
        reportError(context)
    }
}

fun reportError(throwable: Throwable) = CrashReporter.report(throwable)

fun reportError(context: Context, throwable: Throwable) = CrashReporter.reportError(context, throwable)
