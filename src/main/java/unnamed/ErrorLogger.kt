package unnamed

import android.util.Log

/**
 * Logs a caught error with a note of what failed.
 */
object ErrorLogger {
    private const val TAG = "Launcher"

    fun log(throwable: Throwable, message: String) {
        // Warning level, while CrashReporter logs at error level.
        Log.w(TAG, message, throwable)
    }
}
