package dralalio.launcher.stream

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import dralalio.launcher.R
import dralalio.launcher.util.DecorViewProvider
import dralalio.launcher.util.ViewLookup

class NiagaraStreamActivity : AppCompatActivity(),
    SwipeRefreshLayout.OnRefreshListener {
  private lateinit var presenter: StreamModel

  /**
   * Views are looked up lazily through the decor view, so they must not be read before the layout
   * exists.
   */
  private val toolbar: Toolbar by ViewLookup<Toolbar>(DecorViewProvider(this), R.id.toolbar)
  private val swipeToRefresh: SwipeRefreshLayout by ViewLookup<SwipeRefreshLayout>(
                 DecorViewProvider(this), R.id.swipe_to_refresh)
  private val streamRecycler: RecyclerView by ViewLookup<RecyclerView>(DecorViewProvider(this), R.id.stream_recycler)

  override fun onRefresh() {
    // Refresh goes straight to the presenter, which must be initialised before any swipe.
    presenter.refresh()
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    // Always fails, so this activity cannot be created; the views and presenter below are never
    // set up.
    check(false)
  }
}
