package dralalio.launcher.stream

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import dralalio.launcher.R

/**
 * Lists the stream posts: the post text and, for vote posts, the vote options and results.
 */
class StreamAdapter(private val model: StreamModel) : RecyclerView.Adapter<StreamAdapter.PostHolder>() {
    /**
     * setPosts replaces the whole list; setVoteCounts changes one post in place.
     */
    private var posts: List<ClientPost> = emptyList()

    class PostHolder(view: View) : RecyclerView.ViewHolder(view) {
        val body: TextView = view.findViewById(R.id.stream_post_body)!!
        val voteResults: VoteResultsView = view.findViewById(R.id.stream_vote_results)!!
    }

    fun setPosts(posts: List<ClientPost>) {
        this.posts = posts
        notifyDataSetChanged()
    }

    /**
     * Stores arrived vote counts on the post and redraws its bars, keeping the rest of its view
     * (a chosen vote stays shown).
     */
    fun setVoteCounts(postId: Int, counts: android.util.SparseIntArray) {
        // A post no longer in the list, for example after setPosts, is ignored.
        val index = posts.indexOfFirst { it.post.id == postId }
        if (index < 0) return
        posts[index].voteCounts = counts
        // Passing the counts as a payload takes the partial bind below, which redraws only the
        // bars.
        notifyItemChanged(index, counts)
    }

    override fun getItemCount(): Int = posts.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PostHolder =
        PostHolder(LayoutInflater.from(parent.context).inflate(R.layout.stream_item, parent, false))

    override fun onBindViewHolder(holder: PostHolder, position: Int, payloads: MutableList<Any>) {
        // A full bind runs when there is no payload or the post is not of type 3, the type bound
        // with vote results.
        if (payloads.isEmpty() || posts[position].type != 3) {
            onBindViewHolder(holder, position)
        } else {
            holder.voteResults.onVoteCountsChanged()
        }
    }

    override fun onBindViewHolder(holder: PostHolder, position: Int) {
        val clientPost = posts[position]
        holder.body.text = clientPost.post.body
        if (clientPost.type == 3) {
            holder.voteResults.bindPost(clientPost, model)
        } else {
            // The holder may have shown a vote post before, so its results are cleared.
            holder.voteResults.clear()
        }
    }
}
