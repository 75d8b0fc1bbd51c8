/*
 * Draws the view into a bitmap on the calling thread, then, in the launcher component's coroutine
 * scope, writes the PNG on the IO dispatcher and shows the saved file's path in a toast.
 */
package dralalio.launcher.util

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Environment
import android.view.View
import android.widget.Toast
import dralalio.launcher.R
import dralalio.launcher.core.LauncherComponent
import dralalio.launcher.ui.HomeActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.File
import java.io.FileOutputStream

/** Saves a picture of [view] as a PNG in the app's pictures folder. The work starts on construction. */
class Screenshot(launcher: LauncherComponent, activity: HomeActivity, view: View) {
    init {
        // The view must already be laid out, since a zero width or height makes createBitmap
        // throw.
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        // Drawing happens before the launch, so the picture shows the view as it is at
        // construction.
        view.draw(Canvas(bitmap))
        launcher.launch {
            val file = withContext(Dispatchers.IO) {
                // Falls back to internal storage when getExternalFilesDir returns null.
                val dir = activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES) ?: activity.filesDir
                File(dir, "screenshot_${System.currentTimeMillis()}.png").also { f ->
                    FileOutputStream(f).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
                }
            }
            // Reached only after the write finished; an exception while writing skips the toast.
            Toast.makeText(activity, activity.getString(R.string.homeact_screenshot_saved, file.path),
                    Toast.LENGTH_LONG).show()
        }
    }
}
