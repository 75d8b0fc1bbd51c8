/*
 * Binds one header tile for an app icon. The display label is built once, and the icon is taken
 * from the cache when present. Otherwise it is loaded on the IO dispatcher, stored in the cache,
 * and pushed to the holder if the job is still active.
 */
package unnamed

import android.view.View
import dralalio.launcher.core.LauncherComponent
import dralalio.launcher.icon.AppIcon
import dralalio.launcher.icon.IconCache
import dralalio.launcher.util.KotlinUtil
import dralalio.launcher.util.LauncherUtils
import java.lang.ref.WeakReference
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class CustomIconHSI(
    launcher: LauncherComponent,
    private val iconCache: IconCache,
    private val icon: AppIcon
) : AdapterItem(launcher, 15) {

    /**
     * Computed from the icon's name on first access and reused on every later bind.
     */
    private val label: String by KotlinUtil.createLazy {
        LauncherUtils.toDisplayName(getIcon().name).toString()
    }

    override fun onBindViewHolderInternal(holder: BaseTileViewHolder) {
        // Any other holder type throws IllegalArgumentException here.
        require(holder is HeaderIconViewHolder)

        val cachedDrawable = iconCache[icon.key()]
        holder.headerView.text = label
        // A true result means the cached drawable was applied, so binding ends; otherwise it falls
        // through to the background load.
        if (holder.setIconDrawable(cachedDrawable)) {
            return
        }
        // 缓存中没有图标时，在后台加载后再设置
        val ref = WeakReference(holder)
        holder.setPendingJob(scope.launch {
            val ico = withContext(Dispatchers.IO) {
                iconCache.loader.load(getIcon().key())
            }
            // A null load result or a cancelled job leaves both the cache and the view untouched.
            if (ico != null && isActive) {
                iconCache[getIcon().key()] = ico
                ref.get()?.resetIcon(ico)
            }
        })
    }

    override fun onBindViewHolder(holder: BaseTileViewHolder, view: View) {
        super.onBindViewHolder(holder, view)
        // Loads the icon again through the loader on the calling thread and passes it to select.
        iconCache.select(iconCache.loader.load(icon.key()))
    }

    fun getIcon() = icon
}
