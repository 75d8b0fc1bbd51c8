/*
 * Properties a details item exposes; icon and banner may be null.
 */
package dralalio.launcher.details

import android.graphics.drawable.Drawable

interface DetailsItem {
    val icon: Drawable?

    val title: String

    val banner: Drawable?

    val isEnabled: Boolean
}
