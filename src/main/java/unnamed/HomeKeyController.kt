/*
 * Runs the home-screen session from activity lifecycle calls and home key or intent events.
 * onResume enables the controller and starts a session. startHomeSession and onStop switch the
 * active flag, register or unregister the notification listener and notify SessionListeners, so
 * each start is matched by at most one end. Three timestamps control behaviour: lastHandledTime
 * debounces home intents, lastHomePressTime records the latest press, and lastStopTime tells a
 * quick return from a new visit.
 */
package unnamed

import android.content.Context
import android.os.Handler
import android.view.inputmethod.InputMethodManager
import dralalio.launcher.core.LauncherComponent
import dralalio.launcher.notification.NotificationListener
import dralalio.launcher.ui.HomeActivity

/**
 * Tracks the home screen session and handles home intents.
 */
class HomeKeyController(private val launcherComponent: LauncherComponent) {

    private val inputMethodManager = launcherComponent.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
    private var lastStopTime: Long = 0
    private var lastHomePressTime: Long = 0
    private var lastHandledTime: Long = 0
    /**
     * Becomes true in onResume; until then no session is started and no home intent is acted on.
     */
    private var enabled: Boolean = false
    /**
     * True from startHomeSession until onStop; the flag keeps repeated calls from registering
     * notifications or notifying listeners twice.
     */
    private var active: Boolean = false

    /**
     * Listens for session changes.
     */
    interface SessionListener {
        fun onIdleTimeout(time: Long)
        fun onSessionEnded()
    }

    private val sessionListeners = ArrayList<SessionListener>()

    fun addSessionListener(listener: SessionListener) {
        // Duplicates are ignored, so each listener gets one callback per event.
        if (listener !in sessionListeners) sessionListeners.add(listener)
    }

    fun removeSessionListener(listener: SessionListener) {
        sessionListeners.remove(listener)
    }

    fun resetSession() {
        launcherComponent.layoutManager.reset()
        launcherComponent.layoutManager.homeScreen.clock.resume()
    }

    fun onResume() {
        enabled = true
        startHomeSession(System.currentTimeMillis())
        resetSession()
    }

    fun onPause() {
        launcherComponent.favoritesLayoutMetrics.onPause()

        if (enabled) {
            launcherComponent.layoutManager.homeScreen.clock.pause()
        }
    }

    /**
     * Ends the home session and remembers when it was stopped.
     */
    fun onStop() {
        if (enabled && active) {
            active = false
            launcherComponent.menuController.close()
            launcherComponent.scrollBar.hideScrollbar()
            launcherComponent.analytics.logEvent("home_stopped")
            // Iterates a snapshot so a listener can add or remove listeners from its callback
            // without a ConcurrentModificationException.
            sessionListeners.toList().forEach { it.onSessionEnded() }
        }

        launcherComponent.favoritesLayoutMetrics.setHomeVisible(false)
        NotificationListener.unregister()
        lastStopTime = System.currentTimeMillis()
    }

    fun onDestroy() {
        launcherComponent.favoritesLayoutMetrics.onDestroy()

        if (enabled) {
            resetSession()
        }
    }

    /**
     * Checks whether the home event is consumed by an open state.
     *
     * @param home Should a home intent be processed.
     */
    fun shouldHandleHome(home: Boolean = false): Boolean {
        // An active scroll always wins: the event is not consumed, and even with home=true the
        // layout is not reset. For a non-home event, open settings, a busy menu or search consume
        // it and the method returns true; otherwise it returns false.
        if (launcherComponent.scrollBar.scrolling) {
            return false
        }

        if (launcherComponent.settings.isEnabled() && !home) {
            return true
        }

        if (launcherComponent.menuController.isBusy() && !home) {
            return true
        }

        // A home event resets the layout and returns true; onHomePressed and handleHomeIntent rely
        // on this call for the reset.
        if (home) {
            launcherComponent.layoutManager.reset()
        } else {
            if (launcherComponent.layoutManager.isInSearch()) {
                return true
            }
        }

        return home
    }

    fun dismissKeyboard() {
        if (enabled) {
            // The result is ignored; the check never resets the layout when home is false.
            shouldHandleHome()
            launcherComponent.dialogQueue.attachedActivity?.findWindowToken()?.let { inputMethodManager.hideSoftInputFromWindow(it, 0) }
        }
    }

    fun handleHomeIntent(activity: HomeActivity, pressed: Boolean) {
        if (!enabled) {
            return
        }

        // Ignore repeat home intents.
        val time = System.currentTimeMillis()
        // Example: an intent handled at 1000 ms makes one at 1200 ms be dropped, because 1200 is
        // not past 1300, while one at 1301 ms is handled.
        if (time > lastHandledTime + 300) {
            // Intents that are not presses, and presses within 300 ms of the last onHomePressed,
            // only hide the soft keyboard.
            lastHandledTime = time

            // If the home key has been pressed.
            if (pressed && time > lastHomePressTime + 300) {
                // Open search on the first page if the home search setting is enabled.
                if (launcherComponent.layoutManager.currentPage == 0 && launcherComponent.preferences.getBoolean("dralalio.launcher.key.HOME_SEARCH", false)) {
                    launcherComponent.layoutManager.openSearch()
                } else shouldHandleHome(true)
            } else activity.findWindowToken()?.let { inputMethodManager.hideSoftInputFromWindow(it, 0) }
        }
    }

    fun onHomePressed(activity: HomeActivity) {
        lastHomePressTime = System.currentTimeMillis()
        launcherComponent.favoritesLayoutMetrics.setHomeVisible(true)

        // Acts only when coming back from a stopped session. Example: stopped at 10000 and pressed
        // at 16000, which is past 15000, so the layout on pages 0, 1 and 5 is reset; a return
        // within 5000 ms only resets the settings idle state.
        if (enabled && !active) {
            // Returning to home more than five seconds after it was stopped.
            if (lastHomePressTime > lastStopTime + 5000) {
                val position = launcherComponent.layoutManager.currentPage
                if (position == 0 || position == 1 || position == 5) {
                    shouldHandleHome(true)

                    // Page 0 gets only the reset. Pages 1 and 5 also log a session start and queue
                    // a scrollbar reset that runs after this call returns.
                    if (position != 0) {
                        launcherComponent.analytics.logEvent("home_session_start")
                        Handler().post(PostHomeRunnable(activity))
                    }
                }
            } else launcherComponent.settings.resetIdle()

            launcherComponent.layoutManager.setLastPressTime(lastHomePressTime)

            // Enable the home session.
            startHomeSession(lastHomePressTime)
        }
    }

    /**
     * onResume and onHomePressed both lead here; the time passed in reaches listeners through
     * onIdleTimeout.
     */
    private fun startHomeSession(time: Long) {
        if (enabled && !active) {
            active = true
            NotificationListener.register(launcherComponent.notifications)

            launcherComponent.layoutManager.homeScreen?.updateClockCard()

            launcherComponent.dialogQueue.attachedActivity?.updateGuidelines()
            launcherComponent.analytics.logEvent("home_session")
            sessionListeners.toList().forEach { it.onIdleTimeout(time) }
        }
    }

    companion object
}
