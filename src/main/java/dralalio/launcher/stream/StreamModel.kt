package dralalio.launcher.stream

import android.util.Log
import android.util.SparseArray
import android.util.SparseIntArray
import dralalio.launcher.backend.model.common.GetAllPostIdsRequest
import dralalio.launcher.backend.model.common.GetAllPostIdsResponse
import dralalio.launcher.backend.model.common.GetPostByIdRequest
import dralalio.launcher.backend.model.common.GetPostByIdResponse
import dralalio.launcher.backend.model.common.GetVotesForPostRequest
import dralalio.launcher.backend.model.common.GetVotesForPostResponse
import dralalio.launcher.backend.model.common.VoteRequest
import dralalio.launcher.backend.model.common.VoteResponse
import dralalio.launcher.core.LauncherComponent
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext

class StreamModel(
        val launcher: LauncherComponent
) {
    private val pendingItems = mutableListOf<Int>()

    /**
     * Ids come from the in-memory list first; the stored comma-separated ids are read only when it
     * is empty, and a non-numeric entry makes toInt throw.
     */
    suspend fun refreshPosts() = coroutineScope {
        // The backend's post ids are kept as the pending ones; an unreachable backend leaves them.
        (StreamBackend.request(launcher.json, GetAllPostIdsRequest()) as? GetAllPostIdsResponse)?.let {
            launcher.preferences.edit().putString("dralalio.launcher.key.STREAM_POST_IDS",
                it.data.takeIf { ids -> ids.isNotEmpty() }?.joinToString(",")).apply()
        }
        if (pendingItems.isEmpty()) {
            // Restore the pending post ids saved in the preferences
            launcher.preferences.getString("dralalio.launcher.key.STREAM_POST_IDS", null)?.let { rawIds ->
                pendingItems.addAll(rawIds.splitToSequence(",").map { it.toInt() }.asIterable())
            }
            if (pendingItems.isEmpty())
                return@coroutineScope
        }

        val alreadyPresent = HashSet<Int>()
        val postDao = launcher.database.postDao()
        // Posts found locally are rebuilt with current vote counts and written back; their ids are
        // collected so only the rest get fetched.
        postDao.getByIds(pendingItems).forEach { post ->
            alreadyPresent.add(post.id)
            val clientPost = ClientPost(post, postDao.getVoteCounts(post.id), launcher.json)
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
        // Done: the next refresh reads the stored ids again, with any that were added since.
        pendingItems.clear()
    }

    /** Vote counts by post id, filled by [loadVoteCounts]. */
    val voteCounts = SparseArray<SparseIntArray>()

    /** Called on the main thread when the vote counts of a post have arrived. */
    var onVoteCountsLoaded: ((postId: Int, counts: SparseIntArray) -> Unit)? = null

    /**
     * Reads the stored posts, newest first, with their vote options.
     */
    suspend fun loadPosts(): List<ClientPost> = withContext(Dispatchers.IO) {
        val postDao = launcher.database.postDao()
        postDao.getAll().map { post ->
            ClientPost(post, postDao.getVoteCounts(post.id), launcher.json).also {
                it.voteCounts = voteCounts[post.id]
            }
        }
    }

    /**
     * Requests the vote counts of a post from the backend.
     */
    fun loadVoteCounts(postId: Int) {
        launcher.launch {
            val response = StreamBackend.request(launcher.json, GetVotesForPostRequest(postId))
                as? GetVotesForPostResponse ?: return@launch
            voteCounts.put(postId, response.voteData)
            onVoteCountsLoaded?.invoke(postId, response.voteData)
        }
    }

    /**
     * Sends the user's vote for an option of a post; once the backend has counted it, the new
     * counts are loaded.
     */
    fun vote(postId: Int, optionId: Int) {
        launcher.launch {
            StreamBackend.request(launcher.json, VoteRequest(postId, optionId)) as? VoteResponse ?: return@launch
            loadVoteCounts(postId)
        }
    }

    /**
     * Fetches a post from the backend and stores it.
     */
    private suspend fun fetchPost(id: Int) {
        val response = StreamBackend.request(launcher.json, GetPostByIdRequest(id)) as? GetPostByIdResponse
        val post = response?.data ?: return
        withContext(Dispatchers.IO) {
            launcher.database.postDao().insert(ClientPost(post))
        }
    }

    private fun log(message: String) {
        Log.d("StreamModel", message)
    }
}
