/*
 * A DetailsItem for an app's edit-actions entry. The title comes from a string resource, icon,
 * banner and enabled state are read from the ItemInfo on every access, and launchIntent returns
 * the intent it was given.
 */
package unnamed

import android.content.Context
import android.content.Intent
import android.graphics.drawable.Drawable
import dralalio.launcher.R
import dralalio.launcher.details.DetailsItem

class EditActionsItem(
    private val context: Context,
    private val item: ItemInfo,
    private val intent: Intent
) : DetailsItem {

    val launchIntent: Intent get() = intent
    override val title: String get() = context.getString(R.string.app_options_edit_actions)
    override val icon: Drawable? get() = item.icon
    override val banner: Drawable? get() = item.banner
    override val isEnabled: Boolean get() = item.isEnabled

    val info: ItemInfo get() = item

}
