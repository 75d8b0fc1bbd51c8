package dralalio.launcher.ui

import androidx.appcompat.app.AppCompatActivity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancelChildren
import kotlin.coroutines.CoroutineContext

/**
 * Coroutines launched from this activity run on the main thread and are cancelled when it stops.
 */
abstract class CoroutineScopedActivity : AppCompatActivity(), CoroutineScope {

    private val scope = MainScope()
    override val coroutineContext: CoroutineContext get() = scope.coroutineContext

    override fun onStop() {
        // This cancels the scope's children, so every coroutine launched through this activity ends
        // in onStop, and the scope still takes new ones once the activity starts again.
        coroutineContext.cancelChildren()
        super.onStop()
    }
}
