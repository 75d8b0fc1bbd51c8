package unnamed

import android.content.Context
import android.text.format.DateFormat
import android.text.format.DateUtils

/**
 * What the clock card shows: the time of day (primary) and the date (secondary), read anew at
 * each bind, and where the card's first visible text sits above its bottom.
 */
class ClockData(private val context: Context) {

    /** Distance from the top of the card's first visible text to the card's bottom, 0 with none. */
    var bottomOffset = 0
        private set

    /**
     * Follows the user's 12 or 24 hour setting.
     */
    fun primaryText(): CharSequence = DateFormat.getTimeFormat(context).format(System.currentTimeMillis())

    fun secondaryText(): CharSequence = DateUtils.formatDateTime(
        context,
        System.currentTimeMillis(),
        DateUtils.FORMAT_SHOW_WEEKDAY or DateUtils.FORMAT_SHOW_DATE or DateUtils.FORMAT_NO_YEAR
    )

    /**
     * Taken as given, with no check on its range.
     */
    fun updateBottomOffset(offset: Int) {
        bottomOffset = offset
    }
}
