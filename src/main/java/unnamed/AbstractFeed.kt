package unnamed

import dralalio.launcher.core.AppComponent

/** Whoever shows the items that feeds supply. */
interface FeedHost

/**
 * A source of items of one [type] for [host], ranked among the others by [priority]; its items
 * are saved under [key].
 */
abstract class AbstractFeed(
    val host: FeedHost,
    val appContext: AppComponent,
    val type: Int,
    val priority: Int
) {
    /**
     * A feed of type 3 is saved under "feed_3"; two feeds of the same type share one key.
     */
    val key: String get() = "feed_$type"

    abstract val hasFeed: Boolean

    abstract fun setFeeds(list: List<ItemInfo>)

    abstract fun addFeeds(list: List<ItemInfo>)

    abstract fun removeFeeds(list: List<ItemInfo>)

    fun report(e: Throwable) = CrashReporter.report(e)
}
