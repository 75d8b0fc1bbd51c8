/*
 * Resolves a drawable from another installed package's resources, given a key of the form
 * package/name. It returns null when the key lacks a package, the package is not installed, or it
 * has no drawable of that name.
 */
package unnamed

import android.content.Context
import android.content.pm.PackageManager
import android.graphics.drawable.Drawable

/**
 * Loads an icon pack's drawable by its key, "<icon pack package>/<drawable name>".
 */
class IconSource private constructor(private val context: Context) {

    fun load(key: String): Drawable? {
        // The empty default makes a key without '/' yield no package. For example, "ic" returns
        // null, while "p/ic" splits into p and ic.
        val packageName = key.substringBefore('/', "")
        val name = key.substringAfter('/')
        if (packageName.isEmpty()) return null
        return try {
            val resources = context.packageManager.getResourcesForApplication(packageName)
            val id = resources.getIdentifier(name, "drawable", packageName)
            // getIdentifier gives 0 when no such drawable exists.
            if (id == 0) null else resources.getDrawable(id, null)
        } catch (e: PackageManager.NameNotFoundException) {
            null
        }
    }

    companion object {
        /**
         * Stores the application context instead of the context passed in.
         */
        fun create(context: Context) = IconSource(context.applicationContext)
    }
}
