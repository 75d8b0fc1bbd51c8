/*
 * Tests how the home screen handles notification listener access. Without access, the
 * missing-access row, the positive button of message 15's dialog and message 26 all start the
 * listener settings screen. With access granted through the secure setting, message 26 opens
 * notification settings and the negative button of message 36's dialog turns notifications off. A
 * third test submits a slash command in search and expects exactly one posted notification.
 */
package dralalio.launcher.notification

import android.app.NotificationManager
import android.provider.Settings
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.WhichButton
import com.afollestad.materialdialogs.actions.getActionButton
import dralalio.launcher.R
import dralalio.launcher.util.CustomSearchView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import unnamed.HomeTestSupport
import unnamed.HomeTestSupport.await
import unnamed.HomeTestSupport.row
import unnamed.HomeTestSupport.startHome

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class NotificationAccessTest {

    private val application get() = RuntimeEnvironment.getApplication()

    @After
    fun tearDown() = HomeTestSupport.reset()

    private fun dialog(): MaterialDialog {
        // Dialogs open asynchronously, so this polls until the latest dialog is a MaterialDialog.
        await { ShadowDialog.getLatestDialog() is MaterialDialog }
        return ShadowDialog.getLatestDialog() as MaterialDialog
    }

    @Test
    fun withoutAccessThePromptAndTheAccessDialogOpenTheListenerSettings() {
        val (activity, _) = startHome(0)
        val title = application.getString(R.string.title_missing_notification_access)
        // Without access, a row with the missing-access title is shown in the home list.
        await { row(activity, title) != null }
        row(activity, title)!!.performClick()
        // nextStartedActivity removes each intent from the queue as it reads it, so each assert
        // checks the next intent started, in order.
        assertEquals(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS, shadowOf(application).nextStartedActivity.action)

        // Message 15 with no payload shows a dialog whose positive button must open the listener
        // settings.
        activity.handleMessage(15, null)
        dialog().getActionButton(WhichButton.POSITIVE).performClick()
        assertEquals(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS, shadowOf(application).nextStartedActivity.action)
        // Without access, the notification settings page asks for it first.
        activity.handleMessage(26, null)
        assertEquals(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS, shadowOf(application).nextStartedActivity.action)
    }

    @Test
    fun withAccessTheSettingsPageOpensAndTheDisableDialogTurnsNotificationsOff() {
        // Access is granted by listing the listener's flattened component name in
        // enabled_notification_listeners.
        Settings.Secure.putString(application.contentResolver, "enabled_notification_listeners",
            NotificationListener.componentName(application).flattenToString())
        val (activity, component) = startHome(0)

        activity.handleMessage(26, null)
        // This intent is recorded on the activity rather than the application, so the activity's
        // shadow is the one queried.
        assertEquals("android.settings.NOTIFICATION_SETTINGS", shadowOf(activity).nextStartedActivity.action)

        activity.handleMessage(36, null)
        // The negative button of message 36's dialog is expected to turn notifications off.
        dialog().getActionButton(WhichButton.NEGATIVE).performClick()
        assertFalse(component.notifications.isEnabled())
    }

    @Test
    fun theNotificationCommandPostsATestNotification() {
        val (activity, component) = startHome(0)
        // Search opens asynchronously, so the query is set only once uiState reports search as
        // open.
        component.screenStack.openSearch()
        await { component.uiState.isSearchOpen() }
        // Submitting the query, with the flag set to true, sends /notification as a command.
        activity.findViewById<CustomSearchView>(R.id.toolbar_search_view)!!.setQuery("/notification", true)

        // single() also requires that exactly one notification was posted; its title extra must be
        // the notif_test_title string.
        val posted = shadowOf(application.getSystemService(NotificationManager::class.java)).allNotifications.single()
        assertEquals(application.getString(R.string.notif_test_title), posted.extras.getCharSequence("android.title").toString())
    }
}
