/*
 * Loads icon-pack drawables for components whose string form appears in the supplied name map,
 * delegating to IconPack. background, foreground, mask and scale are only stored here.
 */
package dralalio.launcher.icon

import android.content.ComponentName
import android.content.Context
import android.graphics.drawable.Drawable
import dralalio.launcher.core.AppComponent

class IconPackProvider(context: Context, packageName: String, private val mDrawableNames: Map<String, String>, val background: String?, val foreground: String?, val mask: String?, val scale: Float) : IconPack(context, packageName) {

    override fun loadDrawable(name: ComponentName): Drawable? {
        // Keys must match ComponentName.toString(). Unlisted components return null.
        val drawableName = mDrawableNames[name.toString()] ?: return null
        return loadDrawableByName(drawableName)
    }

    fun getIconPack(item: AppComponent): IconPack {
        return IconPack(this, item)
    }
}
