/*
 * Checks a post's round trip through PostDao on an in-memory Room database. Posts go in wrapped in
 * ClientPost and come back as entities. Each entity is rebuilt with its vote counts and a Json
 * instance into a ClientPost equal to the original. After that, markDone changes the stored flags.
 */
package unnamed

import android.app.Application
import androidx.room.Room
import org.robolectric.RuntimeEnvironment
import dralalio.launcher.backend.model.common.Post
import dralalio.launcher.backend.model.common.VoteOption
import dralalio.launcher.stream.ClientPost
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class PostDaoTest {

    @Test
    fun storedVotePostIsRebuiltWithItsOptionsAndMarkedDone() {
        // allowMainThreadQueries lets the DAO run on the test thread; without it Room throws on
        // each query.
        val db = Room.inMemoryDatabaseBuilder(RuntimeEnvironment.getApplication(), PostTestDatabase::class.java)
            .allowMainThreadQueries()
            .build()
        val dao = PostDao(db)
        val post = Post(5, "Which colour?", "vote", true, 1700000000L,
            voteOptions = listOf(VoteOption(1, JsonPrimitive("red")), VoteOption(2, JsonPrimitive("blue"))))
        dao.insert(ClientPost(post))
        dao.insert(ClientPost(Post(6, "hello", "local", false, 1700000100L)))

        val entity = dao.getByIds(listOf(5)).single()
        val rebuilt = ClientPost(entity, dao.getVoteCounts(5), Json)
        // The vote post rebuilds with type 3, and the local post, checked next, with type 1.
        assertEquals(3, rebuilt.type)
        assertEquals(post, rebuilt.post)

        assertEquals(1, ClientPost(dao.getByIds(listOf(6)).single(), dao.getVoteCounts(6), Json).type)

        dao.markDone(listOf(5, 6))
        // After markDone, the expected list puts post 6, the later timestamp, first; post 5 ends
        // with flags 3 and post 6 with flags 2.
        assertEquals(listOf(6 to 2, 5 to 3), dao.getAll().map { it.id to it.flags })
        db.close()
    }
}
