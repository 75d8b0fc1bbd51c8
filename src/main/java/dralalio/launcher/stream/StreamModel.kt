package dralalio.launcher.stream

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext

class StreamModel(
        val application: DralalioApplication
) {
    private val pendingItems = mutableListOf<Int>()

    /**
     * Ids come from the in-memory list first; the stored comma-separated ids are read only when it
     * is empty, and a non-numeric entry makes toInt throw.
     */
    suspend fun refreshPosts() = coroutineScope {
        if (pendingItems.isEmpty()) {
            // Restore the pending post ids saved in the preferences
            application.preferences.getString("dralalio.launcher.key.STREAM_POST_IDS", null)?.let { rawIds ->
                pendingItems.addAll(rawIds.splitToSequence(",").map(String::toInt).asIterable())
            }
            if (pendingItems.isEmpty())
                return@coroutineScope
        }

        val alreadyPresent = HashSet<Int>()
        val postDao = application.database.postDao()
        // Posts found locally are rebuilt with current vote counts and written back; their ids are
        // collected so only the rest get fetched.
        postDao.getByIds(pendingItems).forEach { post ->
            alreadyPresent.add(post.id)
            val clientPost = ClientPost(post, postDao.getVoteCounts(post.id), application.streamType)
            withContext(Dispatchers.IO) {
                postDao.insert(clientPost)
            }
        }
        log("Posts found in cache: [${alreadyPresent.joinToString()}]")
        // Item IDs not already in database
        pendingItems.forEach { id ->
            if (id !in alreadyPresent) {
                fetchPost(id)
            }
        }
        // Every pending id is marked, whether cached or fetched.
        postDao.markDone(pendingItems)
    }
}
