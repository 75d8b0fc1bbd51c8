package unnamed

import android.app.Activity
import android.content.Intent

/** An activity to start for a result, and what to do with that result. */
class PendingRequest(
        val intent: Intent,
        val requestCode: Int,
        val onResult: (activity: Activity, resultCode: Int, data: Intent?) -> Unit
)
