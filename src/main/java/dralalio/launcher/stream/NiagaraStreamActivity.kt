/*
 * Shows the stream in a recycler list and reloads it on pull-to-refresh: posts are refreshed off
 * the main thread, then loaded into the adapter. onCreate builds the model and adapter, routes the
 * model's vote-count callback to the adapter, and starts a first refresh with the spinner already
 * showing. Coroutines run in a main-thread scope that onDestroy cancels after detaching the
 * callback.
 */
package dralalio.launcher.stream

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import dralalio.launcher.R
import dralalio.launcher.core.LauncherApplication
import dralalio.launcher.util.DecorViewProvider
import dralalio.launcher.util.ViewLookup
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class NiagaraStreamActivity : AppCompatActivity(),
    SwipeRefreshLayout.OnRefreshListener {
  private lateinit var model: StreamModel
  private lateinit var adapter: StreamAdapter
  private val scope = MainScope()

  private val toolbar: Toolbar by ViewLookup<Toolbar>(DecorViewProvider(this), R.id.toolbar)
  private val swipeToRefresh: SwipeRefreshLayout by ViewLookup<SwipeRefreshLayout>(
                 DecorViewProvider(this), R.id.swipe_to_refresh)
  private val streamRecycler: RecyclerView by ViewLookup<RecyclerView>(DecorViewProvider(this), R.id.stream_recycler)

  override fun onRefresh() {
    // Refresh goes straight to the model, which must be initialised before any swipe.
    scope.launch {
      // Only the refresh runs on the IO dispatcher; loadPosts and the adapter update resume on the
      // main thread.
      withContext(Dispatchers.IO) { model.refreshPosts() }
      adapter.setPosts(model.loadPosts())
      swipeToRefresh.isRefreshing = false
    }
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.activity_stream)
    setSupportActionBar(toolbar)

    model = StreamModel(LauncherApplication.obtainComponent(this))
    adapter = StreamAdapter(model)
    model.onVoteCountsLoaded = { postId, counts -> adapter.setVoteCounts(postId, counts) }
    streamRecycler.layoutManager = LinearLayoutManager(this)
    streamRecycler.adapter = adapter

    swipeToRefresh.setOnRefreshListener(this)
    swipeToRefresh.isRefreshing = true
    onRefresh()
  }

  override fun onDestroy() {
    super.onDestroy()
    // Detached so that vote counts loaded after destruction do not reach this activity's adapter.
    model.onVoteCountsLoaded = null
    scope.cancel()
  }
}
