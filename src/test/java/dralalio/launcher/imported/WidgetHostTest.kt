/*
 * Checks WidgetHost's provider listeners. reset must notify each registered listener exactly once,
 * a second registration of the same listener must not add a second call, and a listener that was
 * unregistered must not be called.
 */
package dralalio.launcher.imported

import android.app.Application
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class WidgetHostTest {

    @Test
    fun profileResetTellsRegisteredListenersToReloadProviders() {
        val host = WidgetHost(RuntimeEnvironment.getApplication(), 1024)
        var picker = 0
        var closedScreen = 0
        val pickerListener = object : WidgetHost.ProvidersListener {
            override fun onProvidersChanged() { picker++ }
        }
        val closedListener = object : WidgetHost.ProvidersListener {
            override fun onProvidersChanged() { closedScreen++ }
        }
        host.register(pickerListener)
        // The duplicate registration must not double the notification, so picker ends at 1.
        host.register(pickerListener)
        host.register(closedListener)
        // closedListener is removed before reset, so its count stays 0.
        host.unregister(closedListener)

        host.reset()

        assertEquals(1, picker)
        assertEquals(0, closedScreen)
    }
}
