/*
 * Handles a search query from the dialog. It geocodes the query off the main thread inside a
 * coroutine from the provider's launcher, then shows an error, a no-results note or a
 * single-choice list in the same dialog, and the picked address goes to the provider.
 */
package dralalio.launcher.weather

import android.app.Activity
import dralalio.launcher.R
import dralalio.launcher.util.IntentHelper
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.list.listItemsSingleChoice

internal class SearchSubmitAction(
    private val dialog: MaterialDialog,
    private val manager: WeatherProvider,
    activity: Activity
): (MaterialDialog, CharSequence) -> Unit {

    override fun invoke(source: MaterialDialog, query: CharSequence) {
        manager.launcher.launch {
            // The lookup runs on the IO dispatcher, and the dialog is only updated after control
            // returns to the launching context.
            val addresses = withContext(Dispatchers.IO) {
                manager.forwardGeocode(query.toString())
            }
            // A null result is treated as a network failure, and the list is not replaced.
            if (addresses == null) {
                dialog.message(R.string.error_no_network)
            } else {
                val names = addresses.map { IntentHelper.getLabel(it).toString() }
                if (names.isEmpty()) {
                    dialog.message(R.string.dialog_weather_location_no_results)
                } else {
                    // Clears any previous status message
                    dialog.message(text = "")
                }
                // Picking an item applies it immediately, without the positive button. The index
                // matches addresses because map keeps order.
                dialog.listItemsSingleChoice(items = names, waitForPositiveButton = false) { _, index, _ ->
                    dialog.dismiss()
                    manager.applyAddress(addresses[index])
                }
            }
        }
    }

}
