package unnamed

import android.app.Activity
import android.app.AlertDialog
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
        // Logs at error level with the throwable's text as the message and its stack trace
        // attached.
        Log.e(TAG, throwable.toString(), throwable)
    }

    @JvmStatic
    fun reportError(context: Context) {
        Toast.makeText(context, R.string.error_action_failed, Toast.LENGTH_SHORT).show()
    }

    @JvmStatic
    fun reportError(context: Context, throwable: Throwable) {
        // Logs first, so the error is recorded even if showing the toast then fails.
        report(throwable)
        reportError(context)
    }

    /** Tells the user that the action failed: in a dialog over an activity, else in a toast. */
    @JvmStatic
    fun showFallbackDialog(context: Context) {
        // A dialog needs a live activity window; a finishing activity or any other context gets
        // the toast instead.
        if (context is Activity && !context.isFinishing) {
            AlertDialog.Builder(context)
                .setMessage(R.string.error_action_failed)
                .setPositiveButton(android.R.string.ok, null)
                .show()
        } else {
            reportError(context)
        }
    }

    /** Tells the user that no app could open what was asked. */
    @JvmStatic
    fun showFallbackToast(context: Context) {
        Toast.makeText(context, R.string.error_activity_not_found, Toast.LENGTH_SHORT).show()
    }
}

/**
 * Top-level forms for callers outside the object; they behave as the object's methods.
 */
fun reportError(throwable: Throwable) = CrashReporter.report(throwable)

fun reportError(context: Context, throwable: Throwable) = CrashReporter.reportError(context, throwable)
