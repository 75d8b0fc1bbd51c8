package dralalio.launcher.util

import android.content.Context
import android.graphics.drawable.Drawable
import androidx.annotation.DrawableRes
import androidx.appcompat.content.res.AppCompatResources

/** An icon of its own (mutated) drawable, so tinting it leaves other uses of the resource alone. */
class IconHolder(context: Context, @DrawableRes res: Int) {
    /**
     * Without mutate, the tint below would reach other drawables loaded from the same resource.
     */
    val drawable: Drawable = AppCompatResources.getDrawable(context, res)!!.mutate()

    fun applyColor(color: Int) {
        // Each call replaces the earlier tint.
        drawable.setTint(color)
    }
}
