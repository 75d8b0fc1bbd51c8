package unnamed

import android.content.Context
import android.content.Intent
import android.graphics.drawable.Drawable
import dralalio.launcher.R
import dralalio.launcher.details.DetailsItem

class EditActionsItem : DetailsItem {

    /**
     * Never assigned here, so reading any property below throws until the fields are set.
     */
    private lateinit var context: Context
    private lateinit var item: ItemInfo
    private lateinit var intent: Intent

    /**
     * Returns the stored intent itself on every read.
     */
    val launchIntent: Intent get() = intent
    override val title: String get() = context.getString(R.string.app_options_edit_actions)
    override val icon: Drawable? get() = item.icon
    override val banner: Drawable? get() = item.banner
    override val isEnabled: Boolean get() = item.isEnabled

    val info: ItemInfo get() = item

}
