package unnamed

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.Toast
import dralalio.launcher.R

/**
 * Starts an activity from any context: outside an activity it starts in a new task. A missing
 * activity still throws, for the caller to report.
 */
fun Context.startActivitySafely(intent: Intent, options: Bundle?) {
    if (this !is Activity) {
        // A start from a non-activity context needs a new task; the flag is added to the caller's
        // own intent and stays on it.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    }
    startActivity(intent, options)
}

fun reportActivityNotFound(context: Context) {
    Toast.makeText(context, R.string.error_activity_not_found, Toast.LENGTH_SHORT).show()
}
