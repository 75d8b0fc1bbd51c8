package dralalio.launcher.core

import android.os.Handler
import android.os.Looper

/**
 * Carries the launcher's messages (open settings, open the details sheet, scroll to top...) from
 * any part to the home screen that is shown, on the main thread.
 */
class MessageRouter {

    private val mainHandler = Handler(Looper.getMainLooper())
    private var owner: Any? = null
    private var handler: ((Int, Any?) -> Unit)? = null

    fun attach(owner: Any, handler: (what: Int, arg: Any?) -> Unit) {
        this.owner = owner
        this.handler = handler
    }

    /**
     * Only the current owner may detach, so a screen that leaves after a newer one attached keeps
     * the newer handler.
     */
    fun detach(owner: Any) {
        if (this.owner === owner) {
            this.owner = null
            handler = null
        }
    }

    fun post(what: Int, arg: Any? = null) {
        // The handler is read when the message runs, so messages posted while nothing is attached
        // are dropped.
        mainHandler.post { handler?.invoke(what, arg) }
    }
}
