package dralalio.launcher.imported

import android.appwidget.AppWidgetHost
import android.content.Context

/**
 * The launcher's AppWidgetHost. It tells its listeners when the set of installed widget providers
 * changes.
 */
class WidgetHost(context: Context, hostId: Int) : AppWidgetHost(context, hostId) {
    private val listeners = ArrayList<ProvidersListener>()

    interface ProvidersListener {
        fun onProvidersChanged() {}
    }

    fun register(listener: ProvidersListener) {
        // Registering the same listener twice has no effect.
        if (!listeners.contains(listener)) listeners.add(listener)
    }

    fun unregister(listener: ProvidersListener) {
        listeners.remove(listener)
    }

    override fun onProvidersChanged() {
        // A copy is walked, so listeners may unregister during the callback.
        for (listener in ArrayList(listeners)) {
            listener.onProvidersChanged()
        }
    }

    /**
     * Called when a work profile comes or goes: its providers are added or dropped, so the
     * listeners reload them.
     */
    fun reset() {
        // Reuses the providers-changed path, so listeners reload just as for an install.
        onProvidersChanged()
    }
}
