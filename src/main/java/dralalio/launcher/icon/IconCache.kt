package dralalio.launcher.icon

import android.graphics.drawable.Drawable
import android.util.LruCache
import androidx.lifecycle.MutableLiveData
import dralalio.launcher.core.LauncherComponent
import unnamed.IconSource

/**
 * The custom icons offered in the icon picker, cached by key, and the one the user selected.
 */
class IconCache(dependencies: LauncherComponent.Dependencies, val loader: IconSource) {

    /**
     * Holds at most 64 icons. Each entry counts as one, whatever its bytes, and the least recently
     * used goes first.
     */
    private val cache = LruCache<String, Drawable>(64)

    val selected = MutableLiveData<Drawable?>()

    operator fun get(key: String): Drawable? = cache.get(key)

    operator fun set(key: String, drawable: Drawable) {
        cache.put(key, drawable)
    }

    /**
     * Null clears the selection.
     */
    fun select(drawable: Drawable?) {
        selected.value = drawable
    }
}
