/*
 * Keeps the status bar hidden in immersive mode but lets it come back for a short time. The decor
 * view reports each visibility change to onSystemUiVisibilityChange, which records whether the bar
 * shows. In immersive mode it then schedules a coroutine that hides the bar again after 2000 ms.
 * applySystemUi is the only place that writes decor view flags, and the immersive setter, focus
 * changes and updateSystemBars all go through it. An optional scrim view, bound by initScrim,
 * slides along with the bar on light wallpapers.
 */
package dralalio.launcher.ui

import android.os.Bundle
import android.view.Gravity
import android.view.View
import dralalio.launcher.R
import dralalio.launcher.imported.GradientDrawables
import dralalio.launcher.util.Interpolators
import dralalio.launcher.util.LauncherUtils
import dralalio.launcher.util.ThemeUtils
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import unnamed.DrawableLoader

/**
 * The base for any activity that wants immersive user interface.
 * This class handles bringing up the status bar to show the clock.
 * this class handles showing a scrim.
 */
abstract class ImmersiveActivity: CoroutineScopedActivity(),
    View.OnSystemUiVisibilityChangeListener {

    /**
     * True while the decor view lacks SYSTEM_UI_FLAG_FULLSCREEN; it is set only in
     * onSystemUiVisibilityChange and read by applySystemUi's early return.
     */
    private var systemUiVisible = false
    /**
     * The pending delayed hide; it is replaced on each reschedule and ended by cancelHideSystemUi
     * or when onStop cancels the scope's children.
     */
    private var hideJob: Job? = null
    /**
     * Stays false below API 23; when it is true the scrim gets no background and no slide
     * animation.
     */
    private var isWallpaperDark= false
    private var scrim: View? = null
    private var extraUiFlags = 0

    // Activity already has setImmersive(boolean), so the setter takes another JVM name.
    @set:JvmName("setImmersiveMode")
    var immersive = true
        set(immersive) {
            // Turning immersive off first drops any pending hide, then applySystemUi(false) clears
            // FULLSCREEN only if the bar is currently hidden; turning it on calls
            // applySystemUi(true), which hides the bar only if it is currently shown.
            if (field != immersive) {
                field = immersive
                if (!immersive) {
                    cancelHideSystemUi()
                }
                applySystemUi(immersive)
            }
        }

    fun setStatusBarHidden(hidden: Boolean) {
        // Passing true keeps the bar hidden through immersive mode; passing false lets it show.
        immersive = hidden
    }

    private fun cancelHideSystemUi() {
        hideJob?.cancel()
    }

    private fun hideSystemUiSoon() {
        cancelHideSystemUi()
        // Runs on the main scope; immersive is checked again after the delay because it may have
        // been switched off in the meantime.
        hideJob = launch {
            delay(2000L)
            if (immersive) applySystemUi()
            hideJob = null
        }
    }

    // Passing true sets SYSTEM_UI_FLAG_FULLSCREEN, false clears it.
    private fun applySystemUi(
        visible: Boolean = true,
        force: Boolean = false
    ) {
        // Goes on only when the tracked state equals visible, unless forced; e.g. visible=true
        // while the bar shows sets FULLSCREEN, but with the bar already hidden it returns.
        if (systemUiVisible != visible && !force) {
            return
        }
        // The current flags are kept and the layout and subclass flags are OR'd in, so only
        // FULLSCREEN changes between calls.
        window.decorView.let { decorView ->
            var flags = (decorView.systemUiVisibility
                    or View.SYSTEM_UI_FLAG_IMMERSIVE
                    or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    or systemUiFlags())
            flags = if (visible) {
                flags or View.SYSTEM_UI_FLAG_FULLSCREEN
            } else {
                flags and View.SYSTEM_UI_FLAG_FULLSCREEN.inv()
            }
            decorView.systemUiVisibility = flags
        }
    }

    /**
     * Additional system UI flags that subclasses may add.
     */
    open fun systemUiFlags(): Int {
        // extraUiFlags is never changed here, so the default adds 0.
        return extraUiFlags
    }

    /**
     * Notify the ImmersiveActivity that we're bound to the specific view.
     */
    fun initScrim(scrim: View?) {
        this.scrim = scrim
        // Below API 23 the wallpaper is treated as light; on a light wallpaper the scrim gets a
        // rounded top gradient, and the !! calls throw if scrim is null.
        isWallpaperDark = LauncherUtils.isApi23OrLater
                && ThemeUtils.resolveBoolean(this, R.attr.isOnWallpaperDark)
        if (LauncherUtils.isApi23OrLater) {
            ThemeUtils.setLightStatusBar(isWallpaperDark, this)
        }
        if (!isWallpaperDark) {
            scrim!!.background = GradientDrawables.createRoundedDrawable(
                DrawableLoader.getColor(this,R.color.scrim_top),
                8,
                Gravity.TOP
            )
        }
        scrim!!.visibility = View.VISIBLE
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.decorView.setOnSystemUiVisibilityChangeListener(this)
        // Forced, because systemUiVisible starts false and an unforced applySystemUi(true) would
        // return without setting the first flags.
        applySystemUi(immersive, true)
    }

    override fun onSystemUiVisibilityChange(visibility: Int) {
        // Example: a visibility containing FULLSCREEN gives (4 and 4) == 4, so systemUiVisible
        // becomes false.
        systemUiVisible = visibility and View.SYSTEM_UI_FLAG_FULLSCREEN !=
                View.SYSTEM_UI_FLAG_FULLSCREEN
        // In immersive mode a shown bar is hidden again after 2000 ms; outside it, a hidden bar is
        // brought back at once.
        if (immersive) {
            if (systemUiVisible) {
                hideSystemUiSoon()
            } else {
                cancelHideSystemUi()
            }
        } else if (!systemUiVisible) {
            applySystemUi(false)
        }
        // Over 800 ms the scrim slides to y 0 as the bar appears, and up by its own height as the
        // bar hides.
        if (!isWallpaperDark && scrim != null) {
            val animator = scrim!!.animate()
                ?.setDuration(800)
            if (systemUiVisible) {
                animator!!.interpolator = Interpolators.slideIn()
                animator.y(0f)
            } else {
                animator!!.interpolator = Interpolators.slideOut()
                animator.y(-scrim!!.height.toFloat())
            }
        }
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // Regaining focus hides a shown bar at once; losing focus drops the pending hide.
        if (immersive) {
            if (hasFocus) {
                applySystemUi()
            } else {
                cancelHideSystemUi()
            }
        }
    }

    fun updateSystemBars(
        visible: Boolean,
        force: Boolean
    ) {
        // Has no effect outside immersive mode.
        if (immersive) {
            applySystemUi(visible, force)
        }
    }
}
