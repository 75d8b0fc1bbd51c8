package dralalio.launcher.util

import android.graphics.Rect
import android.location.Address
import android.view.View
import unnamed.CrashReporter

/**
 * Small helpers for the intents the launcher starts.
 */
object IntentHelper {

    /** The on-screen bounds of [view], handed to a started activity as its source bounds. */
    fun getBounds(view: View): Rect {
        val location = IntArray(2)
        view.getLocationOnScreen(location)
        // A 50×40 view at screen point (100, 300) gives Rect(100, 300, 150, 340).
        return Rect(location[0], location[1], location[0] + view.width, location[1] + view.height)
    }

    fun logError(throwable: Throwable) = CrashReporter.report(throwable)

    /** A short readable name of a place: its locality, else its first address line. */
    fun getLabel(address: Address): String? {
        // Blank values are skipped, and the sub-admin area is tried before the first address line.
        // The result is null when all three are blank or missing.
        return address.locality?.takeIf { it.isNotBlank() }
            ?: address.subAdminArea?.takeIf { it.isNotBlank() }
            ?: address.getAddressLine(0)?.takeIf { it.isNotBlank() }
    }
}
