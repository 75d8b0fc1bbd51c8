package unnamed

import android.content.Context
import android.widget.Toast
import dralalio.launcher.R

/** Tells the user that no app offers a widget. */
fun CrashReporter.reportEmptyWidgets(context: Context) {
    // Short toasts that need only a context, not an activity.
    Toast.makeText(context, R.string.error_no_widgets, Toast.LENGTH_SHORT).show()
}

/** Tells the user that there is no weather to show yet. */
fun CrashReporter.showWeatherUnavailable(context: Context) {
    Toast.makeText(context, R.string.error_weather_unavailable, Toast.LENGTH_SHORT).show()
}

/** Tells the user that an activity could not be started. */
fun CrashReporter.showLaunchError(context: Context) {
    // Shows the same text as showFallbackToast.
    Toast.makeText(context, R.string.error_activity_not_found, Toast.LENGTH_SHORT).show()
}
