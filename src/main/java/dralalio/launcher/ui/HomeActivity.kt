/*
 * Hosts the launcher's home screen. It inflates the layout and wires the scroll view, scrollbar,
 * floating button, popup list and toolbar to state held in the shared LauncherComponent, and it
 * feeds window geometry back into the favorites layout metrics. State arrives through the LiveData
 * observers set up in observeViewModel and through integer messages delivered to handleMessage.
 * Window insets, the first global layout and scroll-view layout changes push sizes into
 * windowMetrics, which then drive the guidelines, the toolbar height and the clip bounds. Text
 * typed into the toolbar search goes to whichever screen is on top of the screen stack, and a
 * submitted query starting with a slash is first tried as a hidden command. onCreate obtains the
 * component before anything else and builds the views before the controllers that wrap them, while
 * onDestroy removes each registration and sets a flag that click, search and layout callbacks
 * check.
 */
package dralalio.launcher.ui

import android.annotation.SuppressLint
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.ActivityInfo
import android.graphics.Point
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.text.TextUtils
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.WindowInsets
import android.view.animation.Animation
import android.view.animation.TranslateAnimation
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.Guideline
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.RecyclerView
import dralalio.launcher.R
import dralalio.launcher.core.LauncherComponent
import dralalio.launcher.core.LauncherApplication
import dralalio.launcher.notification.NotificationActions
import dralalio.launcher.purchase.ui.PurchaseProActivity
import dralalio.launcher.scrollbar.ScrollbarHandle
import dralalio.launcher.scrollbar.ScrollbarState
import dralalio.launcher.scrollbar.ScrollbarView
import dralalio.launcher.settings.SettingsActivity
import dralalio.launcher.stream.NiagaraStreamActivity
import dralalio.launcher.util.AnimationListenerAdapter
import dralalio.launcher.util.CustomSearchView
import dralalio.launcher.util.FavoritesLayoutMetrics
import dralalio.launcher.util.Interpolators
import dralalio.launcher.util.PendingLaunch
import dralalio.launcher.util.LocationHelper
import dralalio.launcher.util.Screenshot
import dralalio.launcher.util.SupportActions
import dralalio.launcher.util.KotlinUtil
import dralalio.launcher.util.ViewUtils
import com.google.android.material.floatingactionbutton.FloatingActionButton
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import ninja.sesame.lib.bridge.v1.SesameFrontend
import unnamed.DragHelper
import unnamed.Drawables
import unnamed.PurchaseModel
import unnamed.CrashReporter
import unnamed.GestureDetectorWrapper
import unnamed.GridConfig
import unnamed.InfoTestScreen
import unnamed.Onboarding
import unnamed.PendingRequest
import unnamed.ScreenController
import unnamed.ScreenNavigator
import dralalio.launcher.scrollbar.ScrollbarViewController
import unnamed.SearchCustomIconsScreen
import unnamed.SearchScreen
import unnamed.SelectCustomIconScreen
import unnamed.YearInReviewDialog
import java.util.Locale
import kotlin.math.abs

/**
 * Implements the global-layout, insets, layout-change, entitlements and preference listener
 * interfaces itself, so onCreate can register this same instance everywhere and onDestroy can
 * remove exactly that instance again.
 */
class HomeActivity : BaseActivity(),
        ViewTreeObserver.OnGlobalLayoutListener,
        View.OnApplyWindowInsetsListener,
        View.OnLayoutChangeListener,
        PurchaseModel.EntitlementsListener,
        SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Set in onDestroy; callbacks that can still arrive afterwards (animation ends, clicks, search
     * events, insets, activity results) test it before touching views or the screen stack.
     */
    private var destroyed = false
    /**
     * Mirrors the latest onWindowFocusChanged value; onNewIntent uses it to tell a home press
     * while already showing from one that brings the launcher back.
     */
    private var hasWindowFocus = false

    /**
     * Becomes true once the first global layout has run; until then onLayoutChange ignores changes
     * and onApplyWindowInsets only stores insets without moving the guidelines.
     */
    private var layoutReady = false

    private lateinit var appComponent: LauncherComponent

    /**
     * Filled lazily by findWindowToken and kept once non-null; stays null while the decor view is
     * missing or not yet attached.
     */
    private var windowToken: IBinder? = null

    private lateinit var windowMetrics: FavoritesLayoutMetrics

    private lateinit var screenNavigator: ScreenNavigator

    /**
     * Assigned in setupViews during onCreate, so reading it earlier throws an
     * uninitialized-property exception.
     */
    lateinit var rootView: ViewGroup
    var screenController: ScreenController? = null

    private lateinit var toolbarBox: View

    private lateinit var toolbar: Toolbar
    private lateinit var toolbarText: TextView

    /**
     * Records the target of the last animateToolbar call rather than what is on screen
     * mid-animation; it starts false, so the first non-null title animates the toolbar in.
     */
    private var toolbarVisible = false

    /**
     * Kept as fields so the theme observer can tint both icons with the text colour after
     * setupToolbar has installed them on the toolbar.
     */
    private lateinit var overflowIcon: Drawable
    private lateinit var backIcon: Drawable

    private lateinit var searchView: CustomSearchView

    /**
     * Their begin and end margins follow windowMetrics.topInset and bottomInset, set in
     * updateGuidelines.
     */
    private lateinit var guidelineTop: Guideline
    private lateinit var guidelineBottom: Guideline

    private lateinit var recyclerView: RecyclerView
    private lateinit var scrollView: ScrollbarView
    private lateinit var scrollbarHandle: ScrollbarHandle

    private lateinit var fab: FloatingActionButton

    private lateinit var popupView: RecyclerView

    /**
     * Created in onCreate right after setupViews, because it needs the recycler view, scroll view
     * and handle found there; the scrollbar state below is taken from it.
     */
    lateinit var scrollbarController: ScrollbarViewController
    private lateinit var scrollbarState: ScrollbarState
    private lateinit var dragHelper: DragHelper

    /**
     * Lets content be laid out behind the navigation bar; the resulting insets arrive through
     * onApplyWindowInsets and are stored in windowMetrics.
     */
    override fun systemUiFlags(): Int = View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION

    override fun onCreate(savedInstanceState: Bundle?) {
        // Fetched first, ahead of super.onCreate, so every later step of creation, including theme
        // selection, can read it.
        appComponent = LauncherApplication.obtainComponent(this)

        super.onCreate(savedInstanceState)

        ViewUtils.init(resources)
        setAllowRotation(resources.getBoolean(R.bool.allow_rotation))

        // The theme has to be set before setContentView so the inflated layout resolves its
        // attributes against it.
        setTheme(appComponent.themeManager.themeResId)
        setContentView(R.layout.activity_home)

        appComponent.homeController.setActive(true)

        windowMetrics = appComponent.favoritesLayoutMetrics
        screenNavigator = appComponent.screenNavigator

        setupViews()

        // Must follow setupViews; the drag helper likewise needs rootView.
        scrollbarController = ScrollbarViewController(appComponent, recyclerView, scrollView, scrollbarHandle)
        scrollbarState = scrollbarController.state
        dragHelper = DragHelper(appComponent, rootView)

        // Lets metric changes reach the scrollbar state; onDestroy unregisters the same state.
        windowMetrics.register(scrollbarState, false)

        // triggers for special layout handling
        scrollView.addOnLayoutChangeListener(this)
        // Three layout triggers feed one path: inset changes and the first global layout call
        // updateGuidelines, and scroll view bound changes call onScrollViewResized or
        // updateScrollViewWidth.
        rootView.setOnApplyWindowInsetsListener(this)
        rootView.viewTreeObserver.addOnGlobalLayoutListener(this)

        observeViewModel()

        // Both the preference listener and the entitlements listener end in
        // updateStatusBarVisibility; it is also called once here to apply the current state.
        appComponent.preferences.registerOnSharedPreferenceChangeListener(this)
        appComponent.entitlements.addListener(this, false)
        updateStatusBarVisibility()

        // Navigation and the message bus are attached last, once the views and controllers that
        // handleMessage uses all exist.
        screenNavigator.onCreate()
        appComponent.messages.attach(this, ::handleMessage)
    }

    /**
     * Undoes each registration made in onCreate; destroyed is set right after super so pending
     * callbacks see it.
     */
    override fun onDestroy() {
        super.onDestroy()
        destroyed = true
        scrollbarController.destroy()
        dragHelper.destroy()
        appComponent.preferences.unregisterOnSharedPreferenceChangeListener(this)
        appComponent.entitlements.removeListener(this)
        windowMetrics.unregister(scrollbarState)
        screenNavigator.onDestroy()
        appComponent.messages.detach(this)
    }

    override fun onGlobalLayout() {
        // Removes itself first, so this handler runs only for the first global layout pass.
        rootView.viewTreeObserver.removeOnGlobalLayoutListener(this)
        // Marked even when destroyed, so later layout callbacks stop waiting for it.
        layoutReady = true

        if (destroyed)
            return

        updateGuidelines()

        // The token can still be null here; onStart tries again through the same cached lookup.
        findWindowToken()?.let {
            appComponent.themeManager.applyWindowToken(it)
        }
    }

    @SuppressLint("ApplySharedPref")
    private fun runSecretCommand(cmd: String): Boolean {
        @Suppress("NAME_SHADOWING")
        val cmd = cmd
                .toLowerCase(Locale.ROOT)
                .replace("""\s+""".toRegex(), "")

        when {
            // Clears the screen stack back to the root screen before showing its toolbar.
            cmd == "ibims1toolbar" -> {
                appComponent.screenStack.popAll()
                appComponent.screenStack.rootScreen.showToolbar()
            }

            cmd == "onboarding" -> Onboarding(appComponent, true)

            cmd == "infotest" -> appComponent.screenStack.push(InfoTestScreen(appComponent))

            cmd == "demo" -> {
                appComponent.demo.enable()
                appComponent.screenStack.goHome()
            }

            cmd == "notification" || cmd == "notifications" ->
                NotificationActions.showTestNotification(appComponent, this)

            cmd == "dumpusage" || cmd == "usagedump" ->
                SupportActions.dumpUsage(appComponent, this)

            cmd == "receipt"
                    || cmd == "order" || cmd == "orders" || cmd == "ordernumber" ->
                SupportActions.showOrderNumber(appComponent, this)

            cmd == "widgetdefault" -> {
                // Each widget style command changes the style and then returns to the home screen.
                appComponent.widgetManager.setWidgetStyle(0)
                appComponent.screenStack.goHome()
            }

            cmd == "widgetfilled" -> {
                appComponent.widgetManager.setWidgetStyle(2)
                appComponent.screenStack.goHome()
            }

            cmd == "screenshot" -> {
                // Toggles a capture view: if one is present it is removed, otherwise a new one is
                // inflated and added.
                val listenerView = rootView.findViewById<View>(R.id.screenshot_listener)
                if (listenerView != null) {
                    rootView.removeView(listenerView)

                } else {
                    // Inflated with attachToRoot false and then added explicitly, so the inflate
                    // call returns the new view itself for the click listener.
                    layoutInflater.inflate(R.layout.screenshot_listener, rootView, false).let {
                        rootView.addView(it)
                        it.setOnClickListener {
                            // Each click waits 2000 ms on the component's coroutine scope and then
                            // captures rootView.
                            appComponent.launch {
                                delay(2000)
                                Screenshot(appComponent, this@HomeActivity, rootView)
                            }
                        }
                    }
                }
                appComponent.screenStack.goHome()
            }

            // Only stores the flag; nothing is reloaded here.
            cmd == "legacyweather" ->
                appComponent.preferences.edit().putBoolean(
                        "dralalio.launcher.key.WEATHER_ALLOW_LEGACY", true).apply()

            cmd == "swapaglance" -> {
                appComponent.screenStack.goHome()
                appComponent.screenStack.homeScreen.swapGlance()
            }

            cmd == "bundlecharacters" -> {
                // Reads the current value with a default of true, and the toast names the state
                // after toggling: true gives "disabled".
                val enabled = appComponent.preferences.getBoolean("dralalio.launcher.key.GROUP_SIMILAR_LETTERS", true)
                val txt = if (enabled) { "disabled" } else { "enabled" }
                Toast.makeText(this, "Character bundling $txt", Toast.LENGTH_SHORT).show()

                // After 2000 ms, long enough for the toast to show, the inverted value is written
                // with commit, which finishes the write before restartApp runs; apply would write
                // asynchronously. The no-argument Handler posts to the calling thread's looper.
                Handler().postDelayed({
                    appComponent.preferences.edit().putBoolean("dralalio.launcher.key.GROUP_SIMILAR_LETTERS", !enabled).commit()
                    KotlinUtil.restartApp(this)
                }, 2000)
            }

            cmd == "pro" -> showPurchaseScreen()

            // Does nothing when the weather component has no location provider.
            cmd == "clearlocation" -> appComponent.weather.locationProvider()?.clearLocation()

            cmd == "2019" -> {
                // Without pro this returns false, so the text falls through to a regular search
                // and no toast is shown.
                if (!appComponent.entitlements.state.isPro)
                    return false
                appComponent.screenStack.goHome()

                val queue = appComponent.dialogQueue
                queue.enqueue(YearInReviewDialog(appComponent))
            }

            else -> {
                // Expects "resize.W.H". For example "resize.5.6" splits into ["resize", "5", "6"],
                // setting 5 columns and 6 rows. A wrong prefix, a part count other than three, or
                // a non-numeric size returns false.
                val parts = cmd.split('.')
                if (parts[0] != "resize")
                    return false
                if (parts.size != 3)
                    return false

                val w = parts[1].toIntOrNull() ?: return false
                val h = parts[2].toIntOrNull() ?: return false

                appComponent.favoritesLayoutMetrics.setColumnCount(w)
                appComponent.favoritesLayoutMetrics.applyChanges()

                // The row count is applied only when the page grid is a GridConfig, and it is
                // saved on the component's coroutine scope; the column count is applied in either
                // case.
                val grid = appComponent.homeLayout.page.grid as? GridConfig
                if (grid != null) {
                    grid.setRowCount(h)
                    appComponent.launch { grid.save() }
                }

                appComponent.screenStack.goHome()
            }
        }

        // Every command that reaches this point ends with the same short toast; branches that
        // return false skip it.
        Toast.makeText(this, "\uD83D\uDCA1", Toast.LENGTH_SHORT).show()
        return true
    }

    override fun onLayoutChange(v: View, left: Int, top: Int, right: Int, bottom: Int,
                                oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int) {
        // Ignores changes until the first global layout, when the metrics and guidelines have been
        // set up.
        if (destroyed || !layoutReady)
            return

        // A vertical change affects the content height, toolbar and clipping; a horizontal change
        // only updates the stored width.
        if (top != oldTop || bottom != oldBottom) {
            onScrollViewResized()
        }

        if (left != oldLeft || right != oldRight) {
            updateScrollViewWidth()
        }
    }

    /**
     * Compares each guideline's current margin with the inset in windowMetrics and reassigns
     * layout params only for the one that differs. For example, with guideBegin 0 and topInset 63
     * only the top guideline moves. Any move triggers a layout pass whose scroll view change
     * reaches onLayoutChange and then onScrollViewResized.
     */
    fun updateGuidelines() {
        val lpTop = guidelineTop.layoutParams as ConstraintLayout.LayoutParams
        val lpBottom = guidelineBottom.layoutParams as ConstraintLayout.LayoutParams

        val currTopMargin = lpTop.guideBegin
        val currBottomMargin = lpBottom.guideEnd

        val topChanged = currTopMargin != windowMetrics.topInset
        val bottomChanged = currBottomMargin != windowMetrics.bottomInset


        if (topChanged) {
            lpTop.guideBegin = windowMetrics.topInset
            guidelineTop.layoutParams = lpTop
        }

        if (bottomChanged) {
            lpBottom.guideEnd = windowMetrics.bottomInset
            guidelineBottom.layoutParams = lpBottom
        }

        if (topChanged || bottomChanged) {
            rootView.requestLayout()
            rootView.invalidate()

        } else {
            // nothing to lay out again, so update the sizes directly
            onScrollViewResized()
        }
    }

    private fun onScrollViewResized() {
        // Stores the height first, because the toolbar and clip updates that follow read the
        // metrics.
        windowMetrics.contentHeight = scrollView.height

        updateToolbarLayout()
        updateClipBounds()
    }

    private fun updateToolbarLayout() {
        val boxParams = toolbarBox.layoutParams
        // The box covers the status bar inset, the action bar and the header offset, while the
        // toolbar inside it is shortened by the header offset. For example, inset 63, bar 147 and
        // offset 21 give a box of 231 and a toolbar of 126.
        boxParams.height = windowMetrics.topInset + windowMetrics.actionBarSize + windowMetrics.headerOffset
        toolbarBox.layoutParams = boxParams

        val toolbarParams = toolbar.layoutParams as ConstraintLayout.LayoutParams
        toolbarParams.height = windowMetrics.actionBarSize - windowMetrics.headerOffset
        toolbar.layoutParams = toolbarParams
    }

    private fun updateScrollViewWidth() {
        windowMetrics.contentWidth = scrollView.width
    }

    // Clip the scroll view below the header when the toolbar model asks for it
    private fun updateClipBounds() {
        // Null removes clipping entirely; otherwise drawing starts headerOffset pixels down. For
        // example, offset 21 on a 1080 x 2000 view gives Rect(0, 21, 1080, 2000).
        scrollView.clipBounds = when {
            !appComponent.toolbarModel.clipsContent() -> null

            else -> Rect(0,
                    windowMetrics.headerOffset,
                    scrollView.width,
                    scrollView.height)
        }
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        hasWindowFocus = hasFocus
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)

        // Only MAIN intents, as sent by the home button, reach the navigator; any other intent is
        // ignored here.
        if (Intent.ACTION_MAIN != intent.action) {
            return
        }

        // The flag passed is true only when the window already had focus and the intent lacks
        // FLAG_ACTIVITY_BROUGHT_TO_FRONT, meaning home was pressed while the launcher was already
        // in front.
        screenNavigator.onHomeIntent(this,
                hasWindowFocus && (intent.flags and Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT)
    }

    override fun onStart() {
        super.onStart()
        screenNavigator.onStart(this)
        // Retries applying the window token in case it was not yet available during the first
        // global layout.
        findWindowToken()?.let {
            appComponent.themeManager.applyWindowToken(it)
        }
    }

    override fun onStop() {
        super.onStop()
        screenNavigator.onStop()
    }

    override fun onResume() {
        super.onResume()
        appComponent.screenStack.onResume()
    }

    override fun onPause() {
        // Clears the pending launch before the pause proceeds.
        PendingLaunch.set(appComponent.appContext, null)
        super.onPause()
    }

    /**
     * Returns the cached token when it has one. Otherwise it asks peekDecorView, which does not
     * create the decor, and caches whatever token that view has, possibly still null.
     */
    fun findWindowToken(): IBinder? {
        if (windowToken != null)
            return windowToken

        window.peekDecorView()?.let { windowToken = it.windowToken }
        return windowToken
    }

    fun openSettings() {
        // Only the first opening clears the settings hint and stores the flag; the event is logged
        // on every call.
        if (!appComponent.preferences.getBoolean("dralalio.launcher.key.SETTINGS_OPENED", false)) {
            appComponent.uiState.settingsHint.setValue(false)
            appComponent.preferences.edit()
                    .putBoolean("dralalio.launcher.key.SETTINGS_OPENED", true)
                    .apply()
        }

        appComponent.analytics.logEvent("hsi_open_settings")

        startActivity(Intent(this, SettingsActivity::class.java))
        overridePendingTransition(R.anim.slide_in_bottom, R.anim.slide_out_top)
    }

    private fun showPurchaseScreen() {
        PurchaseProActivity.start(appComponent, this)
    }

    private fun updateStatusBarVisibility() {
        // The bar is hidden only when the preference is set and the user has pro, so losing pro
        // brings the bar back through onEntitlementsChanged.
        val hidden = appComponent.preferences.getBoolean("dralalio.launcher.key.HIDE_STATUS_BAR", false)
                && appComponent.entitlements.state.isPro

        setStatusBarHidden(hidden)
    }

    private fun setAllowRotation(allow: Boolean) {
        // UNSPECIFIED leaves orientation to the system, while NOSENSOR ignores the rotation
        // sensor.
        requestedOrientation = if (allow)
            ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
        else
            ActivityInfo.SCREEN_ORIENTATION_NOSENSOR
    }

    override fun onRequestPermissionsResult(requestCode: Int,
                                            permissions: Array<out String>,
                                            grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        LocationHelper.handlePermissionResult(this, appComponent, requestCode, grantResults)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (destroyed) {
            return
        }
        // Handlers are tried in order (widget manager, then intent handler, then location), and
        // the first one that returns true ends the chain.
        if (appComponent.widgetManager.onActivityResult(this, requestCode, resultCode, data)) {
            return  // handled
        }
        if (appComponent.intentHandler.onActivityResult(this, requestCode, resultCode, data)) {
            return  // handled
        }
        LocationHelper.handleActivityResult(appComponent, this, requestCode, resultCode, data)
    }

    override fun onBackPressed() {
        // super is not called, so back never finishes the launcher; the navigator alone decides
        // what back does.
        screenNavigator.onBackPressed()
    }

    override fun onApplyWindowInsets(v: View, insets: WindowInsets): WindowInsets {
        if (destroyed) {
            return insets
        }
        // Guidelines move only when applyInsets reports a change and the first layout has
        // happened; before that, onGlobalLayout applies the stored insets. The insets are returned
        // unconsumed either way.
        if (windowMetrics.applyInsets(insets) && layoutReady) {
            updateGuidelines()
        }
        return insets
    }

    private fun setupViews() {
        // The non-null assertions make a missing view id fail at once during creation rather than
        // later.
        rootView = findViewById(R.id.root_view)!!
        scrollView = rootView.findViewById(R.id.scroll_view)!!
        scrollbarHandle = rootView.findViewById(R.id.scrollbar_handle)!!
        recyclerView = scrollView.findViewById(R.id.recycler_view)!!

        // FAB
        fab = rootView.findViewById(R.id.large_fab)!!
        popupView = rootView.findViewById(R.id.popup_view)!!

        // Guidelines
        guidelineTop = rootView.findViewById(R.id.guideline_top)!!
        guidelineBottom = rootView.findViewById(R.id.guideline_bottom)!!

        // Toolbar
        toolbarBox = rootView.findViewById(R.id.toolbar_box)!!
        toolbar = toolbarBox.findViewById(R.id.toolbar)!!
        searchView = toolbar.findViewById(R.id.toolbar_search_view)!!

        val gestureDetector = GestureDetectorWrapper(
                this,
                object : GestureDetector.OnGestureListener {

                    override fun onShowPress(e: MotionEvent) {}
                    override fun onDown(e: MotionEvent) = false
                    override fun onSingleTapUp(e: MotionEvent) = false
                    override fun onScroll(e1: MotionEvent?, e2: MotionEvent,
                                          distanceX: Float, distanceY: Float) = false

                    // A fling counts as a swipe up only when it moves upward, which is negative
                    // velocity in screen coordinates, and faster than sideways. For example, vx
                    // 300 and vy -1200 qualify, but vy -200 does not; the screen stack can still
                    // decline the swipe.
                    override fun onFling(e1: MotionEvent?, e2: MotionEvent,
                                         velocityX: Float, velocityY: Float): Boolean {
                        return velocityY < 0
                                && -velocityY > abs(velocityX)
                                && !destroyed
                                && appComponent.screenStack.onSwipeUp()
                    }

                    override fun onLongPress(e: MotionEvent) {
                        appComponent.screenStack.onLongPress()
                    }
                })
        // Long presses on the FAB are routed to screenStack.onLongPress.
        gestureDetector.setLongPressEnabled(true)

        fab.setOnClickListener {
            if (destroyed) {
                return@setOnClickListener
            }
            appComponent.screenStack.onFabClick()
        }
        // When the detector returns false the FAB's own handling still gets the event, so ordinary
        // taps reach the click listener.
        fab.setOnTouchListener { _, event ->
            gestureDetector.onTouchEvent(event)
        }

        initScrim(rootView.findViewById(R.id.scrim_view_top))

        setupToolbar()
    }

    @SuppressLint("SwitchIntDef")
    fun handleMessage(what: Int, arg: Any?) {
        when (what) {
            0 -> recyclerView.scrollToPosition(0)

            1 -> {
                if (arg is RecyclerView.Adapter<*>) {
                    // A RecyclerView adapter sent with code 1 becomes the scrollbar controller's
                    // data source.
                    scrollbarController.bind(arg)
                }
            }

            2 -> openSettings()

            3 -> appComponent.homeController.showOptions(this)

            6 -> scrollbarState.flash()
            7 -> scrollbarState.setHighlighted(false)
            8 -> scrollbarState.reset()

            9 -> SupportActions.showFeedback(appComponent, this)
            10 -> SupportActions.rateApp(appComponent, this)

            13 -> {
                startActivity(Intent(this, WebViewActivity::class.java).apply {
                    this.putExtra(WebViewActivity.INTENT_EXTRA_WEB_VIEW_TYPE, WebViewActivity.WEB_VIEW_TYPE_PRIVACY_POLICY)
                })
            }

            14 -> {
                startActivity(Intent(this, WebViewActivity::class.java).apply {
                    this.putExtra(WebViewActivity.INTENT_EXTRA_WEB_VIEW_TYPE, WebViewActivity.WEB_VIEW_TYPE_TERMS_OF_SERVICE)
                })
            }

            15 -> {
                val drawer = appComponent.notifications
                NotificationActions.showAccessDialog(drawer, appComponent, this)
            }

            16 -> appComponent.scrollBar.attach(scrollbarState)

            17 -> appComponent.themeManager.showPicker(this)

            18 -> LocationHelper.requestLocationPermission(this)

            26 -> {
                val drawer = appComponent.notifications
                NotificationActions.openSettings(drawer, appComponent, this)
            }

            27 -> recreate()

            28 -> appComponent.widgetManager.pickWidget(this)

            // Codes 29 and 30 form a pair that stops and restores parent views intercepting the
            // list's touches, for example while something is being dragged.
            29 -> recyclerView.requestDisallowInterceptTouchEvent(true)

            30 -> recyclerView.requestDisallowInterceptTouchEvent(false)

            31 -> updateSystemBars(false, false)

            32 -> updateSystemBars(true, false)

            33 -> {
                startActivity(Intent(this, NiagaraStreamActivity::class.java))
                overridePendingTransition(R.anim.slide_in_bottom, R.anim.slide_out_top)
            }

            34 -> showPurchaseScreen()

            35 -> {
                // The dialog layout and button ids are registered before the dialog is shown.
                SesameFrontend.setIntegrationDialog(appComponent.appContext,
                        R.layout.dialog_sesame_confirmation,
                        R.id.button_positive,
                        R.id.button_negative)
                SesameFrontend.showIntegrationDialog(this)
            }

            36 -> {
                val drawer = appComponent.notifications
                NotificationActions.showDisableDialog(drawer, appComponent, this)
            }

            37 -> {
                Screenshot(appComponent, this, rootView)
            }

            38 -> SupportActions.openHelp(this)

            39 -> SupportActions.showAbout(appComponent, this)

            40 -> {
                if (arg !is Point) {
                    return
                }
                // The tap point is forwarded only when a window token is available.
                val binder = findWindowToken()
                if (binder != null) {
                    appComponent.themeManager.dispatchTap(binder, arg)
                }
            }

            41 -> {
                if (arg is CharSequence) {
                    dragHelper.showLabel(arg)
                }
            }

            42 -> {
                if (arg is PendingRequest) {
                    appComponent.intentHandler.handle(this, arg)
                }
            }

            43 -> appComponent.weather.locationProvider()?.requestPermission(this)

            44 -> appComponent.screenStack.dismissTop()
        }
    }

    private fun setupToolbar() {
        // The action bar must exist once the toolbar is installed; if it does not, setup throws,
        // and the drawable lookups likewise fail hard on null.
        setSupportActionBar(toolbar)

        supportActionBar?.let {

            Drawables.get(
                    this, R.drawable.ic_arrow_back_white_24dp)!!.let {
                backIcon = ViewUtils.mutableCopy(it)
            }
            Drawables.get(
                    this, R.drawable.ic_more_vert_white_24dp)!!.let {
                overflowIcon = ViewUtils.mutableCopy(it)
            }

            it.setHomeAsUpIndicator(backIcon)

            toolbar.overflowIcon = overflowIcon

        } ?: throw RuntimeException()

        // The navigation icon behaves like the back key.
        toolbar.setNavigationOnClickListener {
            if (destroyed) {
                return@setNavigationOnClickListener
            }
            screenNavigator.onBackPressed()
        }

        toolbarText = findViewById(R.id.toolbar_text)!!

        // On gaining focus, the custom-icon screen (type 11) is told about it and the home list
        // (type 1) opens search. On losing focus, a search screen (type 5 or 12) with an empty
        // query navigates back. Each cast relies on currentType matching the screen class, and a
        // mismatch throws.
        searchView.setOnQueryTextFocusChangeListener { _, hasFocus ->
            if (destroyed) {
                return@setOnQueryTextFocusChangeListener
            }

            val itemController = appComponent.screenStack

            // Handle focus change

            when {

                hasFocus -> {
                    when (itemController.currentType()) {

                        11 -> {
                            itemController.currentScreen()
                                    .let { it as SelectCustomIconScreen }
                                    .onSearchFocused()
                        }

                        1 -> {
                            itemController.openSearch()
                        }
                    }
                }

                else -> {
                    when (itemController.currentType()) {

                        5 -> {
                            itemController.currentScreen()
                                    .let { it as SearchScreen }
                                    .apply {
                                        if (isQueryEmpty()) {
                                            screenNavigator.navigateBack()
                                        }
                                    }
                        }

                        12 -> {
                            itemController.currentScreen()
                                    .let { it as SearchCustomIconsScreen }
                                    .apply {
                                        if (isQueryEmpty()) {
                                            screenNavigator.navigateBack()
                                        }
                                    }
                        }
                    }
                }
            }
        }

        searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextChange(query: String?): Boolean {
                // Queries are forwarded only while search is open; a null query becomes an empty
                // string. Returning true marks the change as handled.
                if (!destroyed && appComponent.uiState.isSearchOpen()) {
                    val q = query ?: ""
                    when (appComponent.screenStack.currentType()) {
                        5 ->
                            appComponent.screenStack.currentScreen()
                                    .let { it as SearchScreen }
                                    .setQuery(q)

                        12 ->
                            appComponent.screenStack.currentScreen()
                                    .let { it as SearchCustomIconsScreen }
                                    .search(q)

                        else -> Unit
                    }
                }
                return true
            }

            override fun onQueryTextSubmit(query: String?): Boolean {
                val itemController = appComponent.screenStack
                // Only the search screen (type 5) handles submits. "/pro" runs the command and
                // nothing is searched, while "/xyz" is not recognised and is submitted as a normal
                // search with its slash. Other screen types return false.
                when (itemController.currentType()) {

                    5 -> {
                        if (TextUtils.isEmpty(query) || query!![0] != '/'
                                || !runSecretCommand(query.substring(1))) {
                            itemController.submitSearch()
                        }
                        return true
                    }
                    else -> {
                        return false
                    }
                }
            }
        })

        searchView.setOnCloseListener {
            if (destroyed) {
                return@setOnCloseListener false
            }

            val itemController = appComponent.screenStack
            when (itemController.currentType()) {

                5 -> screenNavigator.navigateBack()

                else -> {
                }
            }
            // Returning false lets the SearchView carry out its default collapse after navigating
            // back.
            false
        }

        appComponent.uiState.searchOpen
                .observe(this, Observer { v ->
                    if (!destroyed && v != null) {
                        // Sets the iconified state opposite to the open flag and repeats the
                        // assignment if the view still reports the other state; the title text
                        // shows only while the search field is collapsed.
                        searchView.isIconified = !v
                        if (searchView.isIconified == v) {
                            searchView.isIconified = !v
                        }
                        toolbarText.visibility =
                                when {
                                    searchView.isIconified -> View.VISIBLE
                                    else -> View.GONE
                                }
                    }
                })
    }

    private fun animateToolbar(visible: Boolean) {
        // Repeated calls with the same target do nothing, so a title update while the toolbar is
        // shown does not restart the animation.
        if (toolbarVisible == visible) {
            return
        }
        toolbarVisible = visible

        if (visible) {
            // Showing slides in from one box height above over 100 ms, with the box visible at
            // once. When it ends on the search screen (type 5), search opens, which expands the
            // field through the searchOpen observer.
            TranslateAnimation(0.0f, 0.0f, -toolbarBox.height.toFloat(), 0.0f).apply {
                duration = 100
                interpolator = Interpolators.showInterpolator()
                setAnimationListener(object : AnimationListenerAdapter() {
                    override fun onAnimationEnd(animation: Animation) {
                        if (appComponent.screenStack.currentType() == 5) {
                            appComponent.uiState.setSearchOpen(true)
                        }
                    }
                })
                toolbarBox.startAnimation(this)
                toolbarBox.visibility = View.VISIBLE
            }

        } else {
            // Hiding closes the options menu first, and skips the animation if the box is not
            // visible. After 200 ms the box becomes INVISIBLE, keeping its layout space.
            closeOptionsMenu()
            if (toolbarBox.visibility != View.VISIBLE) {
                return
            }
            TranslateAnimation(0.0f, 0.0f, 0.0f, -toolbarBox.height.toFloat()).apply {
                duration = 200
                interpolator = Interpolators.hideInterpolator()
                setAnimationListener(object : AnimationListenerAdapter() {
                    override fun onAnimationEnd(animation: Animation) {
                        if (!destroyed) {
                            toolbarBox.visibility = View.INVISIBLE
                        }
                    }
                })
                toolbarBox.startAnimation(this)
            }
        }
    }

    override fun onEntitlementsChanged(state: PurchaseModel.State) {
        updateStatusBarVisibility()
    }

    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences?, key: String?) {
        // Only the status bar key matters here; every other preference change is ignored.
        if (key == "dralalio.launcher.key.HIDE_STATUS_BAR") {
            updateStatusBarVisibility()
        }
    }

    private fun observeViewModel() {
        // Scrollbar
        appComponent.scrollBar.run {
            sections.observe(this@HomeActivity, Observer { sections ->
                if (sections != null)
                    scrollbarState.setSections(sections)
            })

            visible.observe(this@HomeActivity, Observer { visible ->
                if (visible != null)
                    scrollbarState.setVisible(visible)
            })
        }

        appComponent.dragState.run {
            visible.observe(this@HomeActivity, Observer { visible ->
                dragHelper.setVisible(visible)
            })

            launched.observe(this@HomeActivity, Observer { launched ->
                dragHelper.setLaunched(launched)
            })
        }

        appComponent.homeController.scrollEnabled.observe(this, Observer {
            scrollbarController.setScrollEnabled(it)
        })

        appComponent.uiState.settingsHint.observe(this, Observer {
            if (it != null)
                scrollbarState.setHintVisible(it)
        })

        // Toolbar
        appComponent.toolbarModel.run {
            title.observe(this@HomeActivity, Observer { title ->
                val visible = title != null
                if (visible)
                    toolbarText.text = title
                animateToolbar(visible)
            })

            searchVisible.observe(this@HomeActivity, Observer { visible ->
                searchView.visibility =
                        if (ViewUtils.isTrue(visible))
                            View.VISIBLE
                        else
                            View.GONE
            })

            actionBarEnabled.observe(this@HomeActivity, Observer { actionBarEnabled ->
                if (actionBarEnabled == null)
                    return@Observer

                supportActionBar?.run {
                    setDisplayHomeAsUpEnabled(actionBarEnabled)
                    setHomeButtonEnabled(actionBarEnabled)
                }
            })

            fabData.observe(this@HomeActivity, Observer { data ->
                val fabIcon = data?.icon
                // The FAB reacts to icon transitions. Losing the icon hides it. Replacing one icon
                // with another hides it and shows it again once hidden, if isFabVisible still
                // allows it. Gaining an icon shows it, and having none before or after keeps it
                // hidden. The new drawable is set before any animation starts.
                val (hadIcon, hasIcon) =
                        Pair(fab.drawable != null, fabIcon != null)

                fab.setImageDrawable(fabIcon)

                when {
                    hadIcon && !hasIcon -> {
                        fab.hide()
                    }

                    hadIcon -> {  // && hasIcon
                        fab.hide(object : FloatingActionButton.OnVisibilityChangedListener() {
                            // Runs after the hide animation, when the activity may already be
                            // gone; errors are passed to the crash reporter instead of
                            // propagating.
                            override fun onHidden(button: FloatingActionButton?) {
                                try {
                                    if (!destroyed && isFabVisible())
                                        fab.show()
                                } catch (e: Exception) {
                                    CrashReporter.report(e)
                                }
                            }
                        })
                    }

                    !hadIcon && hasIcon -> {
                        fab.show()
                    }

                    else -> {
                        fab.hide()
                    }
                }
            })
        }

        // Theme
        appComponent.themeManager.themeData.observe(this, Observer { data ->
            when (data) {
                null -> return@Observer

                else -> data.run {
                    // A theme change recolours the toolbar, title, back and overflow icons, the
                    // search field and the scrollbar, then styles the FAB with the accent and base
                    // colours.
                    KotlinUtil.tint(baseColor(), toolbar)
                    toolbarText.setTextColor(textColor())
                    androidx.core.graphics.drawable.DrawableCompat.setTint(
                            backIcon,
                            textColor())

                    androidx.core.graphics.drawable.DrawableCompat.setTint(
                            overflowIcon,
                            textColor())

                    searchView.setIconAndTextColors(textColor(), accentColor())

                    scrollbarState.setColors(baseColor(), textColor())
                    // Rows drawn on the wallpaper (the media section's music note) follow a dark or light one.
                    appComponent.layoutManager.invalidate()

                    appComponent.toolbarModel.run {
                        applyTheme(fab, data.accentColor(), data.baseColor())
                    }
                }
            }
        })

        // An app's popup shows at its anchor while it is open, until it is closed (back, a tap in it).
        appComponent.menuController.runningState.observe(this, Observer { running ->
            val action = appComponent.menuController.subAction
            if (running == true && action != null) {
                // The popup is placed in root-view coordinates: x centres it on the anchor and is
                // clamped to stay inside the root. For example, anchor x 1000, origin 0, width 400
                // and root width 1080 give 800, clamped to 680. y starts at the anchor and is not
                // clamped.
                val origin = IntArray(2).also { rootView.getLocationOnScreen(it) }
                val width = popupView.layoutParams.width
                popupView.adapter = action.adapter
                popupView.x = (action.location[0] - origin[0] - width / 2f).coerceIn(0f, maxOf(0f, rootView.width - width.toFloat()))
                popupView.y = (action.location[1] - origin[1]).toFloat()
                popupView.visibility = View.VISIBLE
            } else {
                // Any state other than running with a sub action hides the popup and drops its
                // adapter.
                popupView.visibility = View.GONE
                popupView.adapter = null
            }
        })

        appComponent.uiState.editMode.observe(this, Observer {
            if (it != null)
                scrollbarController.setEditMode(it)
        })

        // The UI state is bound and the dialog queue attached only after every observer above has
        // been registered.
        appComponent.uiState.bind(this)

        appComponent.dialogQueue.attach(this)
    }

    companion object
}
