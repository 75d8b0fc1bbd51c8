package dralalio.launcher.util

import android.content.Intent
import android.graphics.Rect
import android.view.View

/** The view's bounds on screen, handed to a started activity as its source bounds. */
fun getViewBounds(view: View): Rect {
    val location = IntArray(2)
    view.getLocationOnScreen(location)
    // Right and bottom add the view's size to its screen position. A 100x50 view at (10, 20) gives
    // Rect(10, 20, 110, 70).
    return Rect(location[0], location[1], location[0] + view.width, location[1] + view.height)
}

/**
 * Readies an intent for startActivity from any context: one that leaves the launcher (exported)
 * starts in its own task.
 */
fun Intent.prepareIntent(isExported: Boolean = true): Intent {
    // A non-exported intent keeps its flags as they are. The same intent is returned, so calls can
    // be chained.
    if (isExported) addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    return this
}
