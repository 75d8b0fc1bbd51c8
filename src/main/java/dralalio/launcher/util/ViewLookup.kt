package dralalio.launcher.util

import android.view.View
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

/**
 * Property delegate that finds a view by id below the root view on first read and keeps it.
 */
class ViewLookup<T : View>(private val root: () -> View, private val id: Int) : ReadOnlyProperty<Any, T> {
    private var view: T? = null

    override fun getValue(thisRef: Any, property: KProperty<*>): T {
        // The !! throws NullPointerException when no view has the id. The first view found is
        // cached, so later changes to root are not seen.
        return view ?: root().findViewById<T>(id)!!.also { view = it }
    }
}
