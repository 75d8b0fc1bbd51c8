/*
 * Shows a details dialog for the item held in the launcher component's pending transition: its
 * icon, its title, a list backed by the transition's adapter, and optional edit and info buttons.
 * onCreate builds the screen only when a pending transition exists. Otherwise it sets no content
 * and schedules a busy-false update. The shared busyState works as the close signal: a false or
 * null value ends the activity, with a shared-element exit if the transition has started. Layout
 * metrics callbacks, registered from onStart to onStop, move the dialog vertically unless the
 * rename screen has been opened.
 */
package dralalio.launcher.details

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.view.View
import androidx.appcompat.widget.AppCompatImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import dralalio.launcher.R
import dralalio.launcher.core.LauncherApplication
import dralalio.launcher.core.LauncherComponent
import dralalio.launcher.icon.IconBinder
import dralalio.launcher.icon.IconPackManager
import dralalio.launcher.imported.ElasticDragDismissFrameLayout
import dralalio.launcher.ui.CoroutineScopedActivity
import dralalio.launcher.ui.MaxLayout
import dralalio.launcher.ui.RenameItemInfoActivity
import dralalio.launcher.util.CustomTextView
import dralalio.launcher.util.DismissView
import dralalio.launcher.util.FavoritesLayoutMetrics
import dralalio.launcher.util.IntentHelper
import dralalio.launcher.util.LauncherUtils
import dralalio.launcher.util.SwitchCaseException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import unnamed.CachedDevice
import unnamed.ItemInfo

class DetailsActivity : CoroutineScopedActivity(), FavoritesLayoutMetrics.MetricsListener,
        CoroutineScope {

  private lateinit var appComponent: LauncherComponent
  private val layoutMetrics: FavoritesLayoutMetrics get() = appComponent.favoritesLayoutMetrics
  private val iconProvider: IconPackManager get() = appComponent.iconProvider
  private val analytics get() = appComponent.analytics
  private val iconBinder: IconBinder get() = appComponent.iconBinder
  private val layoutManager get() = appComponent.layoutManager
  private val scrollBar get() = appComponent.scrollBar
  private var detailsState: DetailsLauncher.PendingTransition? = null
  private var dragListener: ElasticDragDismissFrameLayout.DragDismissListener? = null
  private lateinit var viewModel: DetailsLauncher
  private var layoutLocked: Boolean = false
  private lateinit var itemInfo: DetailsItem
  /**
   * Posts to the current thread's looper after 100 ms. The false value reaches the busyState
   * observer, which closes the activity.
   */
  private fun scheduleLayoutUnlock() {
    Handler().postDelayed({ appComponent.detailsLauncher.setBusy(false) }, 100)
  }

  protected override fun onCreate(b: Bundle?) {
    super.onCreate(b)
    this.getWindow().getDecorView().setSystemUiVisibility(
        (View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN))

    this.appComponent = LauncherApplication.obtainComponent(this)
    this.viewModel = appComponent.detailsLauncher

    // A true value is ignored; false or null closes the activity. For example, setBusy(false) from
    // the edit button calls finishAfterTransition when the transition has started, and plain
    // finish when it has not or there is none.
    viewModel.busyState.observe(this, Observer<Boolean> { state ->
      if (state != null && state) {
        return@Observer;
      }

      detailsState?.let {
        if (it.started) {
          finishAfterTransition();
          return@Observer;
        }
      }

      this.finish()
    })

    appComponent.detailsLauncher.pending?.let { pending ->
      detailsState = pending
      itemInfo = pending.item

      pending.transitionState.observe(this, Observer<Int> { state ->
        when (state) {
          // 23 opens the rename screen, 24 the icon picker
          23 -> {
            startActivity(Intent(this, RenameItemInfoActivity::class.java))
            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
            // From here on, onMetricsChanged returns early and no longer moves the dialog.
            layoutLocked = true
          }
          24 -> {
            iconProvider.showEditIconDialog(appComponent, this, itemInfo as ItemInfo)
          }
          else -> throw SwitchCaseException(state)
        }
      })

      setTheme(appComponent.themeManager.detailsThemeRes)
      setContentView(R.layout.activity_details)

      val manager: LinearLayoutManager = LinearLayoutManager(this)
      iconBinder.bind(findViewById(R.id.icon_image_view))
      findViewById<MaxLayout>(R.id.dialog).setMaxHeight(layoutMetrics.getDefaultTopPadding())
      findViewById<RecyclerView>(R.id.recycler_view).adapter = pending.adapter
      findViewById<RecyclerView>(R.id.recycler_view).layoutManager = manager

      val drawable = itemInfo.icon
      findViewById<AppCompatImageView>(R.id.icon_image_view).setImageDrawable(drawable)

      // For a disabled item the plain icon shows first. It is then replaced by the banner, which
      // is read on the Default dispatcher and set back in the launch's own context.
      if (!itemInfo.isEnabled) {
        launch {
          val drawable = withContext(Dispatchers.Default) { itemInfo.banner }
          findViewById<AppCompatImageView>(R.id.icon_image_view).setImageDrawable(drawable)
        }
      }

      val editButton: ConstraintLayout = findViewById(R.id.button_edit_mode)

      // An index of -1 hides the edit button. Otherwise a click switches layoutManager to the home
      // screen when modeId is 0, logs the event, and then sets busy to false, which closes this
      // activity through the busy observer.
      if (pending.index != -1) {
        editButton.visibility = View.VISIBLE
        editButton.setOnClickListener {
          if (layoutManager.modeId == 0) {
            layoutManager.enterHomeScreen()
          }
          analytics.logEvent("details_favorites_edit")
          appComponent.detailsLauncher.setBusy(false)
        }
      } else {
        editButton.visibility = View.GONE
      }

      val headerView: CustomTextView = findViewById(R.id.header_text_view)
      headerView.text = itemInfo.title
      val isCachedDevice = itemInfo is CachedDevice
      // INVISIBLE rather than GONE keeps the button's space in the layout for items that are not
      // CachedDevice.
      findViewById<AppCompatImageView>(R.id.info_button).visibility = if (isCachedDevice) View.VISIBLE else View.INVISIBLE

      if (isCachedDevice) {
        findViewById<AppCompatImageView>(R.id.info_button).setOnClickListener { view ->
          val bounds = IntentHelper.getBounds(view)
          val transition = LauncherUtils.getViewTransitionOptions(view)
          (itemInfo as ItemInfo).onBoundsChanged(appComponent, bounds, transition)
        }
      }

      // A tap without dragging sets busy to true. The busy observer in this activity takes no
      // action on true.
      findViewById<DismissView>(R.id.dismiss_view).setClickWithoutMovementListener {
        viewModel.setBusy(true)
      }

      // Runs after every layout of the dialog, so its y follows its measured height and
      // pending.position. Setting y changes only the translation, so it does not start another
      // layout pass.
      findViewById<MaxLayout>(R.id.dialog).addOnLayoutChangeListener { v, left, top, right, bottom,
          oldLeft, oldTop, oldRight, oldBottom ->
        val y = layoutMetrics.computeCenteredY(pending.position, findViewById<MaxLayout>(R.id.dialog).height)
        findViewById<MaxLayout>(R.id.dialog).y = y.toFloat()
      }

      dragListener = ElasticDragDismissFrameLayout.DragDismissListener(this);

      // This return skips scheduleLayoutUnlock, which therefore runs only when nothing was
      // pending.
      return
    }

    scheduleLayoutUnlock()
  }

  override fun onDestroy() {
    super.onDestroy()

    this.appComponent.detailsLauncher.setBusy(true)
    // With no pending transition no content view was set, so the lookup can be null and the method
    // stops. Clearing the adapter detaches the pending transition's adapter from this view.
    val rView: RecyclerView = findViewById(R.id.recycler_view) ?: return
    rView.adapter = null
  }

  override fun onResume() {
    super.onResume()

    // Returns without a content view, the same case as in onDestroy.
    val dragLayout: ElasticDragDismissFrameLayout = findViewById(R.id.elastic_drag_layout) ?: return
    // Runs on every resume; the layout keeps the listener only once.
    dragListener?.let { dragLayout.addListener(it) }
  }

  override fun onStart() {
    super.onStart()
    // Registering here and unregistering in onStop limit metrics callbacks to the time the
    // activity is started.
    layoutMetrics.register(this, false)
  }

  override fun onStop() {
    super.onStop()
    layoutMetrics.unregister(this)
  }

  override fun onMetricsChanged(metrics: FavoritesLayoutMetrics) {
    if (layoutLocked) return

    val rootView: MaxLayout = findViewById(R.id.dialog) ?: return

    rootView.setMaxHeight(layoutMetrics.getDefaultTopPadding())
    // With no detailsState the dialog is placed at y 0.
    rootView.y = detailsState?.let {
      layoutMetrics.computeCenteredY(it.position,
          rootView.height).toFloat()
    } ?: 0f
    rootView.requestLayout()
  }
}
