package unnamed

import android.view.View
import android.widget.TextView
import dralalio.launcher.R
import dralalio.launcher.core.LauncherComponent

/**
 * The clock card's holder: the time ([clockView]), the date ([dateView]) and the weather button,
 * each tapped on its own.
 */
class ActionsViewHolder(launcher: LauncherComponent, dragHandler: ItemDragHandler, view: View) :
    TileAdapter.BaseTileViewHolder(launcher, dragHandler, view) {

    val clockView: TextView = view.requireViewById(R.id.clock)
    val dateView: TextView = view.requireViewById(R.id.date)
    private val weatherButton: TextView = view.requireViewById(R.id.weather_button)

    init {
        // Each of the three views gets both listeners, so a tap or a long press on any of them
        // reaches the drag handler.
        for (child in arrayOf(clockView, dateView, weatherButton)) {
            dragHandler.bindClickListener(this, child)
            dragHandler.bindLongClickListener(this, child)
        }
    }

    /**
     * Shows the weather button while weather is enabled: the current temperature and icon, or a
     * prompt to set a location when none is saved.
     */
    fun updateViews() {
        val provider = launcher.weather.locationProvider()
        // With weather off the button is only hidden; its old text and icon stay until it is shown
        // again.
        if (provider == null) {
            weatherButton.visibility = View.GONE
            return
        }
        weatherButton.visibility = View.VISIBLE
        val preview = provider.preview
        weatherButton.text = when {
            // Without a location the prompt shows, but the icon still comes from the preview when
            // there is one.
            !provider.hasLocation() -> itemView.context.getText(R.string.weather_enter_location)
            else -> preview?.displayTemperature ?: ""
        }
        weatherButton.setCompoundDrawablesRelativeWithIntrinsicBounds(
            preview?.getIcon(itemView.context), null, null, null
        )
    }
}
