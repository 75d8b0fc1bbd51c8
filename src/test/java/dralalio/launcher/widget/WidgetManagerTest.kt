/*
 * Runs WidgetManager.addWidget against the Robolectric shadows of the widget host and manager that
 * WidgetTestSupport sets up. The test answers each screen the manager starts by feeding a result
 * back into the activity. When binding is not allowed, the bind screen is started for result
 * first. A provider with a configure component is then configured through an IntentSender request.
 * The host shadow hands out ids in the order the test sets them. WidgetTestSupport.freed records
 * every id given back, which tells a cancelled path apart from a kept widget.
 */
package dralalio.launcher.widget

import android.app.Activity
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Intent
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import unnamed.HomeTestSupport
import unnamed.HomeTestSupport.await
import unnamed.HomeTestSupport.install
import unnamed.HomeTestSupport.startHome
import unnamed.WidgetTestSupport
import unnamed.WidgetTestSupport.provider
import unnamed.WidgetTestSupport.result
import unnamed.WidgetTestSupport.widgetView

@RunWith(RobolectricTestRunner::class)
class WidgetManagerTest {

    /**
     * The configure screen that the notes provider declares.
     */
    private val configure = ComponentName("com.example.notes", "com.example.notes.Configure")

    @Before
    fun setUp() = WidgetTestSupport.startService()

    @After
    fun tearDown() {
        WidgetTestSupport.stopService()
        HomeTestSupport.reset()
    }

    /**
     * Result data carrying the widget id, as the system returns it.
     */
    private fun idExtra(id: Int) = Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)

    @Test
    fun withoutTheBindPermissionTheUserIsAskedThenTheConfigureScreenRunsAndItsResultIsKept() {
        install("com.example.notes", "Notes")
        val notes = provider("com.example.notes", "com.example.notes.Widget", "Notes", configure = configure)
        WidgetTestSupport.widgets.setAllowedToBindAppWidgets(false)
        val (activity, component) = startHome(1)
        // The next id the host allocates is 4.
        shadowOf(component.widgetManager.widgetHost).setAppWidgetIdToAllocate(4)

        component.widgetManager.addWidget(notes)
        val ask = shadowOf(activity).nextStartedActivityForResult
        assertEquals(AppWidgetManager.ACTION_APPWIDGET_BIND, ask.intent.action)
        assertEquals(4, ask.intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1))
        assertEquals(notes.provider, ask.intent.getParcelableExtra<ComponentName>(AppWidgetManager.EXTRA_APPWIDGET_PROVIDER))
        // The user allows it: the system binds the id and answers.
        WidgetTestSupport.widgets.bindAppWidgetId(4, notes.provider)
        result(activity, ask.requestCode, Activity.RESULT_OK, idExtra(4))

        val configuring = shadowOf(activity).lastIntentSenderRequest
        assertEquals(WidgetManager.REQUEST_CONFIGURE, configuring.requestCode)
        // Nothing is stored while configuration is pending.
        assertNull(component.repository.widgetHolder.widgetItem)
        result(activity, configuring.requestCode, Activity.RESULT_OK, idExtra(4))
        await { widgetView(activity)?.appWidgetId == 4 }
        // The whole path succeeded, so no id was given back.
        assertEquals(emptyList<Int>(), WidgetTestSupport.freed)
    }

    @Test
    fun aRefusedBindOrACancelledConfigureFreesTheIdAndKeepsTheWidgetShown() {
        install("com.example.clock", "Clock")
        install("com.example.notes", "Notes")
        val clock = provider("com.example.clock", "com.example.clock.Widget", "Clock")
        val notes = provider("com.example.notes", "com.example.notes.Widget", "Notes", configure = configure)
        WidgetTestSupport.widgets.setAllowedToBindAppWidgets(true)
        val (activity, component) = startHome(2)
        val host = shadowOf(component.widgetManager.widgetHost)
        // Id 1 goes to the clock, which has no configure screen and, with binding allowed, is
        // shown at once.
        host.setAppWidgetIdToAllocate(1)
        component.widgetManager.addWidget(clock)
        await { widgetView(activity)?.appWidgetId == 1 }

        host.setAppWidgetIdToAllocate(2)
        component.widgetManager.addWidget(notes)
        // Cancelling the configure screen frees id 2.
        result(activity, shadowOf(activity).lastIntentSenderRequest.requestCode, Activity.RESULT_CANCELED, idExtra(2))
        assertEquals(listOf(2), WidgetTestSupport.freed)

        WidgetTestSupport.widgets.setAllowedToBindAppWidgets(false)
        host.setAppWidgetIdToAllocate(3)
        component.widgetManager.addWidget(notes)
        // Refusing the bind screen frees id 3 as well.
        result(activity, shadowOf(activity).nextStartedActivityForResult.requestCode, Activity.RESULT_CANCELED, null)
        assertEquals(listOf(2, 3), WidgetTestSupport.freed)
        // After both failures, the clock's widget with id 1 is still the one shown.
        assertEquals(1, widgetView(activity)?.appWidgetId)
    }
}
