/*
 * Holds at most one feed item of one type, tells listeners about each change and saves it in the
 * background. setFeeds, addFeeds and removeFeeds all go through replaceFeed, which swaps the item,
 * calls each listener with the old and new values, then starts a save on the IO dispatcher.
 */
package unnamed

import dralalio.launcher.core.AppComponent
import dralalio.launcher.savesystem.sql.feedDao
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class SingletonFeed(
    host: FeedHost, appComponent: AppComponent,
    type: Int, priority: Int
) : AbstractFeed(host, appComponent, type, priority) {
    var feed: ItemInfo? = null

    private val listeners = ArrayList<FeedListener>()

    override val hasFeed get() = feed != null

    override fun setFeeds(list: List<ItemInfo>) {
        // An empty list or one with more than one item throws IllegalStateException.
        check(list.size == 1)
        replaceFeed(list.first())
    }

    fun replaceFeed(item: ItemInfo?) {
        // An equal item brings no notification and no save.
        if (feed == item) return

        val oldFeed = feed
        item?.requireValidId()
        feed = item

        for (l in listeners) {
            l.onFeedChanged(type, oldFeed, item)
        }

        // Persist the feed as it is now, not as it may be when the coroutine runs
        val feedToSave = feed
        appContext.launch { saveFeed(feedToSave) }
    }

    fun addListener(listener: FeedListener) {
        listeners += listener
    }

    fun removeListener(listener: FeedListener) {
        listeners -= listener
    }

    override fun addFeeds(list: List<ItemInfo>) {
        check(list.size == 1)
        // Adding only fills an empty slot; if a feed is already held, the offered item is ignored.
        if (feed == null) replaceFeed(list.first())
    }

    override fun removeFeeds(list: List<ItemInfo>) {
        if (feed != null && feed in list) {
            replaceFeed(null)
        }
    }

    interface FeedListener {
        fun onFeedChanged(type: Int, feed: ItemInfo?, newFeed: ItemInfo?)
    }

    private suspend fun saveFeed(item: ItemInfo?) = withContext(Dispatchers.IO) {
        try {
            // Errors are reported, not thrown, so a failed save leaves the in-memory feed changed
            // anyway.
            appContext.database.feedDao().enqueue(type, type, item)
        } catch (e: Exception) {
            report(e)
        }
    }
}
