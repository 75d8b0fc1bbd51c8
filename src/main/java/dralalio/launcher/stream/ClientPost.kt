/*
 * Wraps a backend Post with a numeric client-side type and mutable vote counts. It can be built
 * from raw text for local entries, from a Post, or from stored entities. Every secondary
 * constructor funnels into the primary one: the entity path first rebuilds a Post through toPost,
 * then the Post path maps the post's type string to a number.
 */
package dralalio.launcher.stream

import android.util.SparseIntArray
import dralalio.launcher.backend.model.common.Post
import dralalio.launcher.backend.model.common.VoteOption
import kotlinx.serialization.json.Json
import unnamed.PostEntity
import unnamed.VoteOptionEntity

/** A post with stream- and client-sided metadata :) */
data class ClientPost(
  val type: Int,
  val post: Post
) {
  /** Vote counts by vote option. */
  var voteCounts: SparseIntArray? = null

  /**
   * Builds the Post with fixed arguments, including the type string "local", whatever type number
   * is passed.
   */
  constructor(type: Int, body: String, time: Long) :
      this(type, Post(0, body, "local", false, time))

  // Client-side types: 1 local, 2 regular, 3 vote, 4 giveaway.
  constructor(post: Post) :
      this(when (post.type) {
             "local" -> 1
             "vote" -> 3
             "giveaway" -> 4
             else -> 2
           }, post)

  constructor(postEntity: PostEntity, voteOptionsEntities: List<VoteOptionEntity>,
      json: Json) :
      this(toPost(postEntity, voteOptionsEntities, json))

  companion object {
    /** Factory method for a local stream entry. */
    fun createLocal(body: String, time: Long): ClientPost {
      return ClientPost(1, body, time)
    }

    private fun toPost(
      postEntity: PostEntity,
      voteOptionsEntities: List<VoteOptionEntity>,
      json: Json
    ): Post {
      return with (postEntity) {
        // Bit 0 of flags marks a voted post; for example, flags 3 gives true and flags 2 gives
        // false.
        val hasVoted = (flags and 1) == 1
        // An empty option list becomes null rather than an empty list, so a post without stored
        // options carries no vote options.
        Post(id, body, type, hasVoted, time, link,
            image, if (voteOptionsEntities.isEmpty()) null else voteOptionsEntities.map {
              VoteOption(it.id,
                  json.parseToJsonElement(it.content))
            })
      }
    }
  }
}
