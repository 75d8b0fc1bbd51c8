/*
 * Reads and writes stream posts and their vote options with hand-written SQL over a Room database.
 * Every post read goes through readPosts, which appends a caller's clause to one SELECT and maps
 * each row to a PostEntity. insert replaces a post and all its options in a single transaction.
 * markDone changes a flag bit in place. The tables in CREATE_TABLES must exist before any call.
 */
package unnamed

import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase
import androidx.room.RoomDatabase
import dralalio.launcher.stream.ClientPost

/**
 * The stream's `posts` and `vote_options` tables. [CREATE_TABLES] holds their schema.
 */
class PostDao(private val db: RoomDatabase) {

    fun getByIds(ids: List<Int>): List<PostEntity> {
        if (ids.isEmpty()) return emptyList()
        // The query gets one placeholder per id, so [3, 7, 9] gives "?,?,?". The ids are bound as
        // arguments rather than written into the SQL.
        val placeholders = ids.joinToString(",") { "?" }
        return readPosts("WHERE `id` IN ($placeholders)", ids.toTypedArray())
    }

    /**
     * @return the vote options stored for the post, in id order.
     */
    fun getVoteCounts(postId: Int): List<VoteOptionEntity> {
        val cursor = db.query(
            "SELECT `id`, `content` FROM `vote_options` WHERE `post_id` = ? ORDER BY `id`",
            arrayOf<Any?>(postId)
        )
        return cursor.use {
            val result = ArrayList<VoteOptionEntity>(it.count)
            while (it.moveToNext()) {
                // The column indexes follow the order of the SELECT list.
                result.add(VoteOptionEntity(it.getInt(0), it.getString(1)))
            }
            result
        }
    }

    /**
     * Writes the post and its vote options, replacing any stored version.
     */
    fun insert(clientPost: ClientPost) {
        val post = clientPost.post
        val database = db.openHelper.writableDatabase
        // The post row, the removal of its old options and the new options all commit together. If
        // any step throws, setTransactionSuccessful is skipped and endTransaction rolls everything
        // back.
        database.beginTransaction()
        try {
            val values = ContentValues().apply {
                put("id", post.id)
                put("body", post.body)
                put("type", post.type)
                put("time", post.time)
                put("link", post.link)
                put("image", post.image)
                // CONFLICT_REPLACE rewrites the whole row, so flags ends up as 0 or 1 here. Any
                // done bit (2) set earlier by markDone is not kept through a re-insert.
                put("flags", if (post.hasVoted) 1 else 0)
            }
            database.insert("posts", SQLiteDatabase.CONFLICT_REPLACE, values)
            // The old options are cleared first so that options missing from the new post do not
            // remain. A post with null voteOptions ends up with none.
            database.delete("vote_options", "`post_id` = ?", arrayOf<Any?>(post.id))
            post.voteOptions?.forEach { option ->
                database.insert("vote_options", SQLiteDatabase.CONFLICT_REPLACE, ContentValues().apply {
                    put("id", option.id)
                    put("post_id", post.id)
                    put("content", option.content.toString())
                })
            }
            database.setTransactionSuccessful()
        } finally {
            database.endTransaction()
        }
    }

    /**
     * Sets the done bit (2) on the given posts.
     */
    fun markDone(ids: List<Int>) {
        if (ids.isEmpty()) return
        val placeholders = ids.joinToString(",") { "?" }
        // The SQL OR keeps every other bit of flags. Ids that have no stored row are ignored.
        db.openHelper.writableDatabase.execSQL(
            "UPDATE `posts` SET `flags` = `flags` | 2 WHERE `id` IN ($placeholders)",
            ids.toTypedArray()
        )
    }

    /**
     * @return every stored post, newest first.
     */
    fun getAll(): List<PostEntity> = readPosts("ORDER BY `time` DESC", null)

    private fun readPosts(clause: String, args: Array<out Any?>?): List<PostEntity> {
        // The clause is appended as raw SQL, and args fill its ? marks. getAll passes null because
        // its clause has none.
        val cursor = db.query(
            "SELECT `id`, `body`, `type`, `time`, `link`, `image`, `flags` FROM `posts` $clause", args
        )
        return cursor.use {
            val result = ArrayList<PostEntity>(it.count)
            while (it.moveToNext()) {
                result.add(
                    PostEntity(
                        it.getInt(0), it.getString(1), it.getString(2), it.getLong(3),
                        if (it.isNull(4)) null else it.getString(4),
                        if (it.isNull(5)) null else it.getString(5),
                        it.getInt(6)
                    )
                )
            }
            result
        }
    }

    companion object {
        val CREATE_TABLES = arrayOf(
            "CREATE TABLE IF NOT EXISTS `posts` (`id` INTEGER NOT NULL, `body` TEXT NOT NULL, `type` TEXT NOT NULL, `time` INTEGER NOT NULL, `link` TEXT, `image` TEXT, `flags` INTEGER NOT NULL, PRIMARY KEY(`id`))",
            "CREATE TABLE IF NOT EXISTS `vote_options` (`id` INTEGER NOT NULL, `post_id` INTEGER NOT NULL, `content` TEXT NOT NULL, PRIMARY KEY(`post_id`, `id`))"
        )
    }
}
