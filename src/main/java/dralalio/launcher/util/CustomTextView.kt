package dralalio.launcher.util

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView
import dralalio.launcher.core.LauncherApplication

/**
 * A text view in the launcher's font: the user's custom font when one is installed.
 */
class CustomTextView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : AppCompatTextView(context, attrs) {

    init {
        // The layout editor preview has no launcher component, so the font lookup is skipped
        // there.
        if (!isInEditMode) {
            // With no custom font the theme's typeface stays.
            LauncherApplication.obtainComponent(context).fontManager.getTypeface()?.let { typeface = it }
        }
    }
}
