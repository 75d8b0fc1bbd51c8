package unnamed

import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.TextView
import androidx.dynamicanimation.animation.DynamicAnimation
import androidx.dynamicanimation.animation.SpringAnimation
import androidx.dynamicanimation.animation.SpringForce
import dralalio.launcher.R
import dralalio.launcher.purchase.ui.PurchaseProActivity
import dralalio.launcher.util.ActivityLaunchHelper
import dralalio.launcher.util.FavoritesLayoutMetrics
import dralalio.launcher.util.KotlinUtil
import dralalio.launcher.util.ViewProperties
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

abstract class PurchaseSheet(
        val activity: PurchaseProActivity,
        layoutResId: Int = R.layout.purchase_sheet_default
): ViewTreeObserver.OnGlobalLayoutListener, FavoritesLayoutMetrics.MetricsListener {

    /**
     * Container of this sheet.
     */
    protected val container = activity.getContentContainer()
    /**
     * Root of this sheet.
     */
    protected val sheet = (activity.layoutInflater.inflate(layoutResId, container, false))
            as ViewGroup
    /**
     * [TextView] for title of this sheet.
     */
    protected val titleText: TextView = sheet.findViewById(R.id.title_text_view)
    /**
     * [TextView] of primary button.
     */
    protected val primaryButton: TextView = sheet.findViewById(R.id.button_primary)
    /**
     * [TextView] of secondary button.
     */
    protected val secondaryButton: TextView = sheet.findViewById(R.id.button_secondary)
    /**
     * [TextView] of indeterminate progress.
     */
    protected val progressText: TextView by KotlinUtil.createLazy {
        sheet.findViewById(R.id.progress_text)
    }
    /**
     * [View] of indeterminate progress circle.
     */
    protected val progressCircle: View by KotlinUtil.createLazy {
        sheet.findViewById(R.id.progress_circle)
    }

    /**
     * [SpringAnimation] for moving the sheet.
     * Actual motion will change every time when [updateSlidePosition] is called.
     */
    private val slideAnimator = SpringAnimation(sheet, DynamicAnimation.TRANSLATION_Y)

    init {
        ActivityLaunchHelper.startSpring(slideAnimator, 150f)
        // The sheet is attached hidden; it only shows once animateIn runs after layout.
        container.addView(sheet)
        sheet.visibility = View.INVISIBLE
        sheet.viewTreeObserver.addOnGlobalLayoutListener(this)
        // Bottom padding adds the system window inset to the layout's own padding so buttons clear
        // the navigation bar.
        ActivityLaunchHelper.applyInsetPadding(sheet) { v, insets, padding ->
            v.setPadding(v.paddingLeft, v.paddingTop, v.paddingRight, padding.bottom + insets.systemWindowInsetBottom)
        }
    }

    /**
     * Animates this sheet in, then bounces the buttons.
     */
    private fun animateIn() {
        activity.launch {
            // Starts just below the container so the spring slides it up into view; it stays
            // invisible until this point to avoid a flash at its laid-out position.
            sheet.y = container.height.toFloat()
            sheet.visibility=View.VISIBLE
            // The target is the container height minus the sheet height, e.g. 1920 - 600 = 1320,
            // which rests the sheet on the bottom edge.
            slideAnimator.animateToFinalPosition((container.height - sheet.height).toFloat())
            ActivityLaunchHelper.awaitSpring(slideAnimator)
            animateButton(primaryButton)
            // Staggers the second button so the two bounces don't land together.
            delay(400)
            animateButton(secondaryButton)
        }
    }

    abstract fun onBind()

    /**
     * Animates the sheet to the offscreen Y position.
     */
    private fun updateSlidePosition() {
        slideAnimator.animateToFinalPosition(container.height.toFloat())
    }

    override fun onMetricsChanged(metrics: FavoritesLayoutMetrics) {
        TODO("not implemented")
    }

    override fun onGlobalLayout() {
        // The listener is removed first so animateIn runs once, on the first layout pass, when
        // container and sheet heights are known.
        sheet.viewTreeObserver.removeOnGlobalLayoutListener(this)
        animateIn()
    }

    /**
     * Destroys this sheet and wait for the animation to finish.
     */
    suspend fun destroyAndWaitForAnimation() {
        updateSlidePosition()
        ActivityLaunchHelper.awaitSpringEnd(slideAnimator)
        // Removal waits for the spring to end, so the view is not detached mid-slide.
        container.removeView(sheet)
    }

    /**
     * Performs bounce animation on a usually a button.
     */
    private fun animateButton(view: View) {
        SpringAnimation(
            view,
            ViewProperties.elevation(),
            0f
        ).apply {
            // Low stiffness with low-bouncy damping makes the elevation overshoot and settle,
            // which gives the bounce.
            spring = SpringForce(0f).apply {
                stiffness = 50f
                dampingRatio = SpringForce.DAMPING_RATIO_LOW_BOUNCY
            }
            // Elevation springs from 0 to the dimension, so each call restarts the bounce from a
            // flat button.
            animateToFinalPosition(activity.resources.getDimension(R.dimen.elevation_purchase_button))
        }
    }

    companion object {

    }
}
