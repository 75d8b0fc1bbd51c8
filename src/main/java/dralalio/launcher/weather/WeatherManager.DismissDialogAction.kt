/*
 * Dialog callback that dismisses the stored dialog first, then has the weather provider request
 * permission through the held activity.
 */
package dralalio.launcher.weather

import android.app.Activity
import com.afollestad.materialdialogs.MaterialDialog

internal class DismissDialogAction(
    private val dialog: MaterialDialog,
    private val manager: WeatherProvider,
    private val activity: Activity
): (MaterialDialog) -> Unit {

    override fun invoke(source: MaterialDialog) {
        dialog.dismiss()
        manager.requestPermission(activity)
    }

}
