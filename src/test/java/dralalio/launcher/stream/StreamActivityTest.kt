/*
 * Drives the stream screen under Robolectric against a local StreamBackendStandIn, whose url is
 * put into StreamBackend.baseUrl before any activity starts. Each test seeds posts on the server,
 * stored ClientPosts or pending ids in preferences, then opens the activity and waits until the
 * SwipeRefreshLayout stops refreshing. It then checks three things: the rows the RecyclerView
 * binds, the requests the server received, and the posts left in the component's database. The
 * list is measured and laid out by hand before reading, so every post has a child view. tearDown
 * closes the server and restores the shared base URL and HomeTestSupport, so nothing carries into
 * the next test.
 */
package dralalio.launcher.stream

import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.LinearLayout
import android.widget.RadioButton
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import dralalio.launcher.R
import dralalio.launcher.backend.StreamBackendStandIn
import dralalio.launcher.backend.model.common.Post
import dralalio.launcher.backend.model.common.VoteOption
import dralalio.launcher.core.LauncherApplication
import dralalio.launcher.core.LauncherComponent
import kotlinx.serialization.json.JsonPrimitive
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import unnamed.HomeTestSupport
import unnamed.HomeTestSupport.await
import java.time.Duration
import kotlin.concurrent.thread

@RunWith(RobolectricTestRunner::class)
class StreamActivityTest {
    /**
     * JUnit makes a new instance for each test, so each test gets its own server and its own
     * posts.
     */
    private val server = StreamBackendStandIn()

    /**
     * Vote post with id 3 and two options whose values are JSON strings; rows show them with their
     * quotes, as "red" and "blue", which the assertions below expect.
     */
    private val votePost = Post(3, "Pick one", "vote", false, 300,
        voteOptions = listOf(VoteOption(1, JsonPrimitive("red")), VoteOption(2, JsonPrimitive("blue"))))

    @After
    fun tearDown() {
        server.close()
        // StreamBackend.baseUrl is shared state that outlives the test; without this reset the
        // next test would reach a closed server.
        StreamBackend.baseUrl = StreamBackend.DEFAULT_BASE_URL
        HomeTestSupport.reset()
    }

    /**
     * commit() writes synchronously, so the ids are in preferences before the activity that reads
     * them is built.
     */
    private fun pending(component: LauncherComponent, ids: String) =
        component.preferences.edit().putString("dralalio.launcher.key.STREAM_POST_IDS", ids).commit()

    /**
     * Runs the insert on another thread and joins it at once, so the test blocks until the row is
     * written.
     */
    private fun store(component: LauncherComponent, post: ClientPost) =
        thread { component.database.postDao().insert(post) }.join()

    private fun stored(component: LauncherComponent): List<Pair<String, Int>> {
        var posts = emptyList<Pair<String, Int>>()
        // posts is assigned inside the thread and read only after join(), which makes the write
        // visible to the test thread.
        thread { posts = component.database.postDao().getAll().map { it.body to it.flags } }.join()
        return posts
    }

    /** The stream list laid out, so that every post has a bound row. */
    private fun rows(activity: NiagaraStreamActivity): List<View> {
        // An exact 1080 by 20000 px measure makes the list tall enough that every post in these
        // tests gets a bound child, so childCount equals the number of posts; a shorter height
        // would leave later posts unbound.
        val list = activity.findViewById<RecyclerView>(R.id.stream_recycler)!!
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 20000)
        return (0 until list.childCount).map { list.getChildAt(it) }
    }

    /**
     * Takes the first text of each row, which these tests treat as the post body.
     */
    private fun bodies(activity: NiagaraStreamActivity) = rows(activity).map { HomeTestSupport.texts(it).first() }

    private fun openStream(): Pair<NiagaraStreamActivity, LauncherComponent> {
        val activity = Robolectric.buildActivity(NiagaraStreamActivity::class.java).setup().get()
        // The refresh spinner stopping marks the end of the first load, whether the fetch
        // succeeded or failed.
        await { !activity.findViewById<SwipeRefreshLayout>(R.id.swipe_to_refresh)!!.isRefreshing }
        return activity to LauncherApplication.obtainComponent(activity)
    }

    /**
     * Fakes a pull-to-refresh: a down at y 10, moves every 20 px from 30 to 610, then an up at
     * 610, all with one timestamp. The 600 px drag is what the test relies on to start the
     * refresh, which the assertTrue after the call checks.
     */
    private fun pull(view: View) {
        val time = SystemClock.uptimeMillis()
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 100f, 10f, 0))
        for (y in 30..610 step 20) {
            view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_MOVE, 100f, y.toFloat(), 0))
        }
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_UP, 100f, 610f, 0))
    }

    @Test
    fun theStreamTileOpensTheStreamWithTheBackendsPostsOfEachKindAndAPullFetchesANewOne() {
        // Posts go in as ids 2, 3, 4; the expected list further down is in the reverse order, 4,
        // 3, 2.
        server.addPost(Post(2, "A regular post", "regular", false, 200))
        server.addPost(votePost)
        server.addPost(Post(4, "Win a prize", "giveaway", false, 400))
        StreamBackend.baseUrl = server.url
        val (home, component) = HomeTestSupport.startHome(0)

        // The Stream row is only awaited after this swipe up on the screen stack, so the swipe
        // must come first.
        component.screenStack.onSwipeUp()
        await { HomeTestSupport.row(home, "Stream") != null }
        HomeTestSupport.row(home, "Stream")!!.performClick()
        // Robolectric records the started intent but does not launch it, so the stream activity is
        // built from the captured intent.
        await { shadowOf(home).peekNextStartedActivity() != null }
        val intent = shadowOf(home).nextStartedActivity
        val stream = Robolectric.buildActivity(NiagaraStreamActivity::class.java, intent).setup().get()
        val swipe = stream.findViewById<SwipeRefreshLayout>(R.id.swipe_to_refresh)!!
        await { !swipe.isRefreshing }

        assertEquals("Stream", stream.findViewById<Toolbar>(R.id.toolbar)!!.title)
        assertEquals(listOf("Win a prize", "Pick one", "A regular post"), bodies(stream))
        // Row 1 is the vote post, "Pick one", in the order asserted just above.
        val options = rows(stream)[1].findViewById<LinearLayout>(R.id.stream_vote_items)!!
        assertEquals(listOf("\"red\"", "\"blue\""), HomeTestSupport.texts(options))

        // Post 5 is added after the first load, so it can only appear through the pull-driven
        // refresh.
        server.addPost(Post(5, "Fresh news", "regular", false, 500))
        pull(swipe)
        assertTrue(swipe.isRefreshing)
        // The layout calls its listener when the spinner's settle animation ends, which needs frames
        // drawn on a screen: call the listener the activity registered.
        ReflectionHelpers.getField<SwipeRefreshLayout.OnRefreshListener>(swipe, "mListener").onRefresh()
        await {
            // Both conditions are needed: the spinner can stop before the new rows are bound, and
            // the rows are laid out again on each check.
            !swipe.isRefreshing && bodies(stream).firstOrNull() == "Fresh news"
        }
        // The three earlier posts plus the fresh one.
        assertEquals(4, bodies(stream).size)
    }

    @Test
    fun refreshRebuildsStoredPostsFetchesTheRestAndMarksThemDone() {
        // The backend's post 2 has a different body from the stored copy, so the stored body
        // remaining shows post 2 is not fetched again.
        server.addPost(Post(2, "Changed on the backend", "regular", false, 200))
        server.addPost(Post(3, "Only on the backend", "giveaway", false, 300))
        StreamBackend.baseUrl = server.url
        val component = LauncherApplication.obtainComponent(RuntimeEnvironment.getApplication())
        store(component, ClientPost(Post(2, "Stored here", "regular", false, 200)))

        val (activity, _) = openStream()

        // Only the ids list and post 3 are requested, because id 2 is already in the database.
        assertEquals(listOf("""{"type":"get_all_post_ids"}""", """{"type":"get_post","id":3}"""), server.received)
        // Both posts end with flags 2, the fetched one and the one rebuilt from storage.
        assertEquals(listOf("Only on the backend" to 2, "Stored here" to 2), stored(component))
        assertEquals(listOf("Only on the backend", "Stored here"), bodies(activity))
    }

    @Test
    fun anUnreachableBackendLeavesTheStoredPostsListed() {
        StreamBackend.baseUrl = server.url
        // Closing the server after setting the URL leaves an address that refuses connections.
        server.close()
        val component = LauncherApplication.obtainComponent(RuntimeEnvironment.getApplication())
        store(component, ClientPost.createLocal("Welcome", 100))
        // Id 7 is pending, but with the backend unreachable it is never fetched, and the stored
        // post keeps flags 0.
        pending(component, "7")

        val (activity, _) = openStream()

        assertEquals(listOf("Welcome"), bodies(activity))
        assertEquals(listOf("Welcome" to 0), stored(component))
    }

    @Test
    fun aVoteIsCountedByTheBackendAndTheBarsGrowToTheNewCounts() {
        // Option 1 already has one vote on the server before the activity opens.
        server.addPost(votePost, mapOf(1 to 1))
        StreamBackend.baseUrl = server.url
        val (activity, _) = openStream()
        val row = rows(activity).single()
        val results = row.findViewById<VoteResultsView>(R.id.stream_vote_results)!!
        // Voting is attempted only after the counts request has been sent.
        await { rows(activity).isNotEmpty() && server.received.any { "get_votes" in it } }

        // texts(row) lists the body first and then the options, so the index of "blue" minus 1 is
        // its child index among the vote items: body 0, red 1, blue 2, giving child 1.
        val blue = HomeTestSupport.texts(row).indexOf("\"blue\"") - 1
        (row.findViewById<LinearLayout>(R.id.stream_vote_items)!!.getChildAt(blue) as RadioButton).performClick()
        await {
            // Lays the list out again on each check so the row rebinds with the counts that have
            // arrived.
            rows(activity)
            ReflectionHelpers.getField<VoteResultsView.VoteBars>(results, "voteBars").values.toList() == listOf(1, 1)
        }
        // Lets two seconds of main-looper time pass, so the bars reach their final lengths before
        // they are read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))

        // The server now holds one vote for each option, and the bars show counts 1 and 1, so both
        // are at length 1f.
        assertEquals(mapOf(1 to 1, 2 to 1), server.votes(3))
        assertEquals(View.VISIBLE, results.visibility)
        // After voting, the results replace the options: the results are visible and the option
        // list is invisible but keeps its space.
        assertEquals(View.INVISIBLE, row.findViewById<LinearLayout>(R.id.stream_vote_items)!!.visibility)
        val bars = ReflectionHelpers.getField<VoteResultsView.VoteBars>(results, "voteBars")
        assertEquals(listOf(1f, 1f), listOf(bars.getBarLength(0), bars.getBarLength(1)))

        // The row rebound to another vote post shows its options alone, and no bars until its counts come.
        (activity.findViewById<RecyclerView>(R.id.stream_recycler)!!.adapter as StreamAdapter)
            .setPosts(listOf(ClientPost(votePost.copy(id = 9))))
        // The same row view is rebound to post 9. It must drop the previous post's results, show
        // its two options again, and hold no bars until its own counts arrive.
        val rebound = rows(activity).single()
        val items = rebound.findViewById<LinearLayout>(R.id.stream_vote_items)!!
        assertEquals(listOf(View.VISIBLE, 2), listOf(items.visibility, items.childCount))
        assertEquals(0, ReflectionHelpers.getField<VoteResultsView.VoteBars>(
            rebound.findViewById(R.id.stream_vote_results), "voteBars").count)
    }

    @Test
    fun aVotePostWithoutOptionsStaysListedWhenItsEmptyCountsCome() {
        // A vote post with null options; the test waits for its counts and checks the row is still
        // listed.
        server.addPost(votePost.copy(voteOptions = null))
        StreamBackend.baseUrl = server.url
        val (activity, _) = openStream()
        val results = rows(activity).single().findViewById<VoteResultsView>(R.id.stream_vote_results)!!
        // Reads the post held by the results view and waits until its voteCounts has been filled
        // in.
        await { ReflectionHelpers.getField<ClientPost>(results, "clientPost").voteCounts != null }
        assertEquals(listOf("Pick one"), bodies(activity))
    }
}
