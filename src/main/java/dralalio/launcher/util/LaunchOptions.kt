package dralalio.launcher.util

import android.app.ActivityOptions
import android.content.Intent
import android.os.Bundle
import android.view.View

/** Flags of an activity started from the home screen: its own task, brought to front as it was. */
fun Intent.applyLaunchFlags() {
    // addFlags keeps any flags already set and adds both of these in one call.
    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED)
}

/** Start options that open the activity out of the tapped [view]. */
fun getViewTransitionOptions(view: View): Bundle? =
    ActivityOptions.makeScaleUpAnimation(view, 0, 0, view.width, view.height).toBundle()
