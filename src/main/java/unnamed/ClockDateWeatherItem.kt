/*
 * Home-screen tile that shows a clock and a date and handles taps on its clock, date and weather
 * views. Binding fills the two text views from the launcher's clock data. It then writes back into
 * that same data how far the first visible text sits above the tile's bottom edge. Taps on the
 * clock or date build an intent and launch it with view transition options, while the weather view
 * opens a forecast popup in place. A long click can switch the layout into home-screen editing.
 */
package unnamed

import android.content.ActivityNotFoundException
import android.content.Intent
import android.provider.AlarmClock
import android.provider.CalendarContract
import android.view.View
import android.widget.Toast
import dralalio.launcher.R
import dralalio.launcher.core.LauncherComponent
import dralalio.launcher.util.applyLaunchFlags
import dralalio.launcher.util.getViewTransitionOptions
import dralalio.launcher.util.logError
import dralalio.launcher.weather.ForecastLauncher

class ClockDateWeatherItem(
    launcher: LauncherComponent,
    private val wide: Boolean,
    index: Int
) : BaseTileItem(launcher, 2, 262784L, index), TypedItem {
    /**
     * Clock data is fetched once at construction; bind reads its texts and also writes the
     * measured offset back into it.
     */
    private val data = launcher.clockData()

    override fun bind(holder: TileAdapter.BaseTileViewHolder) {
        super.bind(holder)
        val clockHolder = holder as ActionsViewHolder
        clockHolder.clockView.setText(data.primaryText())
        clockHolder.dateView.setText(data.secondaryText())
        // The visibility and top values read below are taken after this call, so they reflect
        // whatever state updateViews leaves on the two views.
        clockHolder.updateViews()
        // Distance from the top of the first visible text to the bottom of the tile.
        data.updateBottomOffset(
            when {
                // The clock takes precedence over the date; with neither visible the offset
                // is 0.
                clockHolder.clockView.visibility == View.VISIBLE -> {
                    // For example, a tile whose bottom is at 400 px with the clock's top at 120 px
                    // gives an offset of 280.
                    holder.itemView.bottom - clockHolder.clockView.top
                }
                clockHolder.dateView.visibility == View.VISIBLE -> {
                    holder.itemView.bottom - clockHolder.dateView.top
                }
                else -> 0
            }
        )
    }

    override fun onClick(holder: TileAdapter.BaseTileViewHolder, view: View) {
        super.onClick(holder, view)
        // When the layout manager reports mode 6, only the superclass handling runs and no view
        // action follows.
        if (controller.layoutManager.modeId == 6) {
            return
        }
        val intent = when (view.id) {
            R.id.clock -> Intent(AlarmClock.ACTION_SHOW_ALARMS)
            // The calendar opens at the current moment: the URI ends in the path segment time
            // followed by the current epoch milliseconds.
            R.id.date -> Intent(
                Intent.ACTION_VIEW,
                CalendarContract.CONTENT_URI.buildUpon().appendPath("time")
                    .appendPath(System.currentTimeMillis().toString()).build()
            )
            // The weather button never launches an intent: it opens the forecast popup, asks for a
            // location when none is saved, or does nothing when weather is disabled.
            R.id.weather_button -> {
                val provider = controller.weather.locationProvider()
                if (provider != null) {
                    if (!provider.hasLocation()) {
                        controller.messages.post(43)
                        return
                    }
                    // Having a location is not enough: while weatherData is still null a short
                    // toast is shown and no popup opens.
                    val weather = provider.weatherData ?: run {
                        Toast.makeText(homeScreenLauncher(), R.string.error_weather_unavailable, Toast.LENGTH_SHORT).show()
                        return
                    }
                    ForecastLauncher(controller, weather, view).show()
                    // The analytics event is logged only after show has been called on the popup.
                    controller.analytics.logEvent("opened_weather_forecast")
                }
                return
            }
            else -> return
        }
        // ActivityNotFoundException must stay ahead of the generic Exception catch; otherwise the
        // broader catch would take it and report an error instead of showing the fallback toast.
        try {
            intent.applyLaunchFlags()
            launch(homeScreenLauncher(), intent, getViewTransitionOptions(view))
        } catch (e: ActivityNotFoundException) {
            CrashReporter.showFallbackToast(homeScreenLauncher())
        } catch (e: Exception) {
            CrashReporter.reportError(homeScreenLauncher())
            e.logError()
        }
    }

    override fun onLongClick(holder: TileAdapter.BaseTileViewHolder, view: View): Boolean {
        // Only mode 0 enters editing; in any other mode false is returned, leaving the long click
        // unhandled.
        if (controller.layoutManager.modeId == 0) {
            controller.layoutManager.enterEditHomeScreen()
            return true
        }
        return false
    }

    /**
     * A wide tile spans 3 columns, otherwise 1; this does not affect equality.
     */
    override fun getSpanSize(): Int = if (wide) 3 else 1

    /**
     * All instances compare equal, whatever their wide flag or index, so they share one hash code.
     */
    override fun equals(other: Any?): Boolean = other is ClockDateWeatherItem

    override fun hashCode(): Int = ClockDateWeatherItem::class.hashCode()

    override fun getType(): Int = 0

    override fun toString(): String = "DgvlzxaVQN0"
}
