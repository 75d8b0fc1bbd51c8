/*
 * Base for list rows identified by a string key. Two rows are equal only when they have the same
 * concrete class and key. Title, icon, counts, index, level and enabled state are mutable display
 * data.
 */
package unnamed

import android.graphics.drawable.Drawable

abstract class ListItemBase(val key: String) {
    var title: String? = null
    var icon: Drawable? = null
        private set
    var subtitle = ""
    var count = -1
    var index = -1
    var level = -1
    var enabled = true
    override fun equals(other: Any?): Boolean {
        return other != null && (this === other || this.javaClass == other.javaClass && key == (other as ListItemBase).key)
    }

    override fun hashCode(): Int {
        return key.hashCode()
    }

    /**
     * Copies every display field except key, so the row keeps its equality and hash while taking
     * another row's content.
     */
    fun copyFrom(other: ListItemBase) {
        subtitle = other.subtitle
        index = other.index
        title = other.title
        count = other.count
        icon = other.icon
        level = other.level
        enabled = other.enabled
    }

}
