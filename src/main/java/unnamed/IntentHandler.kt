package unnamed

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.util.SparseArray
import android.widget.Toast
import dralalio.launcher.R

/** Starts [PendingRequest]s from the home screen and hands each result back to its request. */
class IntentHandler {

    private val waiting = SparseArray<PendingRequest>()

    fun handle(activity: Activity, request: PendingRequest) {
        try {
            // The request is stored only after the start succeeds, so a failed start leaves
            // nothing waiting.
            activity.startActivityForResult(request.intent, request.requestCode)
            // A request with the same code replaces the earlier waiting one.
            waiting.put(request.requestCode, request)
        } catch (e: ActivityNotFoundException) {
            Toast.makeText(activity, R.string.homeact_no_app_found, Toast.LENGTH_SHORT).show()
        }
    }

    /** True when the result belonged to a request started here. */
    fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?): Boolean {
        val request = waiting.get(requestCode) ?: return false
        // Removed before the callback, so each request gets at most one result.
        waiting.remove(requestCode)
        request.onResult(activity, resultCode, data)
        return true
    }
}
