package dralalio.launcher.notification

import android.graphics.drawable.Drawable

/**
 * What the app-icon popup shows of one notification: its key and its built content.
 */
class StatusNotification(
    val key: String,
    val title: CharSequence?,
    val text: CharSequence?,
    val icon: Drawable?
)
