/*
 * Builds the popup's contents once, at construction: a vertical list of up to twelve hourly rows,
 * each with time, icon, temperature and rain chance taken from WeatherData and formatted by
 * WeatherProvider. The list ends at the first hour without a data point. A tap anywhere on the
 * list hands off to the provider's forecast page and closes the popup, and show() places it below
 * the button.
 */
package dralalio.launcher.weather

import android.graphics.drawable.ColorDrawable
import android.text.format.DateFormat
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.TextView
import dralalio.launcher.core.LauncherComponent
import java.util.Date

/**
 * Popup under the weather button with the forecast of the next hours: time, icon, temperature and
 * chance of rain.
 */
class ForecastLauncher(
    controller: LauncherComponent,
    weather: WeatherData,
    private val anchor: View
) : PopupWindow(anchor.context) {

    init {
        val context = anchor.context
        // Converts the dp sizes below to pixels: at density 2.0, the 16 dp padding is 32 px and
        // the 24 dp icon 48 px.
        val density = context.resources.displayMetrics.density
        val list = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            val padding = (16 * density).toInt()
            setPadding(padding, padding, padding, padding)
        }
        val timeFormat = DateFormat.getTimeFormat(context)
        val now = System.currentTimeMillis()
        for (hour in 0 until HOURS) {
            // Hour 3, for example, is now plus 10,800,000 ms.
            val time = now + hour * 3600000L
            // A missing point ends the list instead of leaving a gap, so fewer than twelve rows
            // can show.
            val point = weather.getHourlyAt(time) ?: break
            val row = LinearLayout(context).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
            }
            // Width 0 with weight 1 lets the time column take whatever space the fixed icon and
            // two 56 dp columns leave.
            row.addView(TextView(context).apply { text = timeFormat.format(Date(time)) },
                LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            // A point without an icon falls back to resource id 0.
            val iconRes = point.icon?.let { WeatherProvider.getIcon(it) } ?: 0
            val preview = WeatherProvider.WeatherPreview(null, iconRes, false)
            row.addView(ImageView(context).apply { setImageDrawable(preview.getIcon(context)) },
                LinearLayout.LayoutParams((24 * density).toInt(), (24 * density).toInt()))
            row.addView(TextView(context).apply {
                text = WeatherProvider.formatTemperature(point.temperature)
                gravity = Gravity.END
            }, LinearLayout.LayoutParams((56 * density).toInt(), ViewGroup.LayoutParams.WRAP_CONTENT))
            row.addView(TextView(context).apply {
                // A null precipitation text shows as empty, keeping the column in place.
                text = WeatherProvider.formatPrecipitation(point.precipProbability) ?: ""
                gravity = Gravity.END
            }, LinearLayout.LayoutParams((56 * density).toInt(), ViewGroup.LayoutParams.WRAP_CONTENT))
            list.addView(row)
        }
        // A tap on the forecast opens the full forecast page for the saved location.
        list.setOnClickListener {
            controller.weather.weatherProvider?.openForecast(anchor)
            dismiss()
        }
        contentView = list
        width = ViewGroup.LayoutParams.WRAP_CONTENT
        height = ViewGroup.LayoutParams.WRAP_CONTENT
        // Focusable together with outside touchable lets a tap outside the popup, or the back key,
        // dismiss it.
        isFocusable = true
        isOutsideTouchable = true
        setBackgroundDrawable(ColorDrawable(controller.context.getColor(android.R.color.background_light)))
    }

    /**
     * Shows the popup below the weather button.
     */
    fun show() {
        showAsDropDown(anchor)
    }

    companion object {
        private const val HOURS = 12
    }
}
