/*
 * Represents one launcher entry backed by a database record, holding its display name, label,
 * icon, sort key, priority and usage count. Subclasses must call bindItemInfo before name, label
 * or sortKey are read, since those are lateinit and throw until bound. Equality and hashing depend
 * on the record alone. When no icon is bound, setImageAsync loads banner on the IO dispatcher and
 * hands the job to the view holder. The companion picks one of two orderings from a stored
 * preference.
 */
package unnamed

import android.content.Context
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.View
import dralalio.launcher.core.AppComponent
import dralalio.launcher.core.LauncherComponent
import dralalio.launcher.details.DetailsItem
import dralalio.launcher.savesystem.sql.SqlRecord
import dralalio.launcher.scrollbar.RowItem
import dralalio.launcher.util.LauncherUtils
import dralalio.launcher.util.PackageUserKey
import java.util.Comparator
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

abstract class ItemInfo(private val launcher: AppComponent,
                        val packageUser: PackageUserKey,
                        val dbItem: SqlRecord) : DetailsItem {
    private val context: Context = launcher.appContext
    override var icon: Drawable? = null
    /**
     * Priority and count are written by bindItemInfo and setPriority and read by smartComparator.
     */
    private val priority = AtomicInteger()
    private val count = AtomicInteger()
    lateinit var name: String
        private set
    lateinit var label: String
        private set
    lateinit var sortKey: RowItem
        private set

    /**
     * Starts at 0, so the first tryRefresh call with any non-negative time succeeds.
     */
    private var nextRefresh: Long = 0
    /**
     * True once an icon is held; setImageAsync uses it to skip loading.
     */
    override var isEnabled = false

    protected fun getLauncher(): AppComponent = launcher

    protected fun getContext(): Context = context

    open fun onBoundsChanged(component: LauncherComponent,
                             sourceBounds: Rect,
                             opts: Bundle) {
    }

    override val title get() = name

    /** The record this item was built from, under the names other parts use for it. */
    val record: SqlRecord get() = dbItem
    val key: SqlRecord get() = dbItem

    /** The kind of record: 0 app, 1 widget. */
    val type: Int get() = dbItem.type

    fun getCount() = count.get()

    val dbCount get() = dbItem.count

    fun getPriority() = priority.get()

    fun setPriority(value: Int) {
        priority.set(value)
    }

    open fun isMovable() = true

    /**
     * Two instances built from the same record are equal even if their names or icons differ, and
     * hashCode below matches this.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true

        if (other !is ItemInfo) return false

        return dbItem == other.dbItem
    }

    override fun hashCode(): Int {
        return dbItem.hashCode()
    }

    /**
     * Returns this so the check can be chained with other calls.
     */
    fun requireValidId(): ItemInfo {
        if (dbItem.id == 0) {
            throw IllegalStateException("ItemInfo ID is 0")
        }
        return this
    }

    abstract val isAvailable: Boolean

    protected fun bindItemInfo(id: Int,
                       name: String,
                       label: String,
                       icon: Drawable?,
                       flags: Int,
                       sortKey: RowItem,
                       priority: Int,
                       count: Int) {
        // Rejects data meant for another record, e.g. binding id 5 onto a record whose id is 7
        // throws.
        if (id != dbItem.id) {
            throw IllegalArgumentException("id doesn't match: $id vs ${dbItem.id}")
        }
        this.name = name
        this.label = label
        this.sortKey = sortKey
        this.priority.set(priority)
        this.count.set(count)
        this.icon = icon
        // A null icon leaves the item disabled, so setImageAsync will fetch banner later.
        isEnabled = this.icon != null
    }

    abstract override val banner: Drawable?

    fun setImageAsync(holder: HeaderIconViewHolder) {
        if (this.isEnabled) {
            holder.setIconDrawable(icon)
        } else {
            // The holder keeps the job so it can cancel it; resetIcon runs only while that job is
            // still active.
            holder.setPendingJob(launcher.launch {
                val drawable = withContext(Dispatchers.IO) { banner }
                icon = drawable
                isEnabled = true
                if (isActive) {
                    holder.resetIcon(icon)
                }
            })
        }
    }

    abstract fun open(launcher: LauncherComponent,
                      v: View? = null,
                      iv: AdapterItem? = null,
                      opts: Bundle? = LauncherUtils.getViewTransitionOptions(v))

    protected fun open(launcher: LauncherComponent,
                       iv: AdapterItem) {
        // Delegates to the repository with this item and the adapter item.
        launcher.repository.open(launcher, this, iv)
    }

    override fun toString(): String {
        return "$name($dbItem)"
    }

    // allows a refresh at most once every 30 minutes
    fun tryRefresh(t: Long): Boolean {
        return if (t >= nextRefresh) {
            // For t = 1,000,000 ms, nextRefresh becomes 2,800,000, and any call with an earlier
            // time returns false.
            nextRefresh = t + TimeUnit.MINUTES.toMillis(30)
            true
        } else false
    }

    companion object {
        /**
         * Orders by sortKey, then priority and count from high to low, then label, then id. For
         * equal sortKeys with a at priority 3 and b at priority 1, r = 1 - 3 = -2, so a sorts
         * first.
         */
        val smartComparator: Comparator<ItemInfo> = object : Comparator<ItemInfo> {
            override fun compare(a: ItemInfo, b: ItemInfo): Int {
                var r = a.sortKey.compareTo(b.sortKey)
                if (r != 0) {
                    return r
                }

                // descending order
                r = b.getPriority() - a.getPriority()
                if (r != 0) {
                    return r
                }

                // descending order
                r = b.getCount() - a.getCount()
                if (r != 0) {
                    return r
                }

                r = a.label.compareTo(b.label)
                if (r != 0) {
                    return r
                }

                // The last tie-break puts the larger id first, so only items with the same id
                // compare as equal.
                return b.dbItem.id - a.dbItem.id
            }
        }
        /**
         * Same ordering as smartComparator but without the priority and count steps.
         */
        private val alphaComparator: Comparator<ItemInfo> = object : Comparator<ItemInfo> {
            override fun compare(a: ItemInfo, b: ItemInfo): Int {
                var r = a.sortKey.compareTo(b.sortKey)
                if (r != 0) {
                    return r
                }

                r = a.label.compareTo(b.label)
                if (r != 0) {
                    return r
                }

                return b.dbItem.id - a.dbItem.id
            }
        }

        fun sortComparator(launcher: AppComponent): Comparator<ItemInfo> {
            // An unset preference counts as true, so the smart ordering is used.
            return if (launcher.preferences.getBoolean("dralalio.launcher.key.SMART_SORT", true)) {
                smartComparator
            } else {
                alphaComparator
            }
        }
    }
}
