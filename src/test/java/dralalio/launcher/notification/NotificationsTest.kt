/*
 * Drives the notification listener under Robolectric against a running home screen with one
 * installed app, Alpha, and checks what the launcher shows for it: the row's dot, the popup list,
 * swipes, taps, conversation actions and the text dump. Each test first calls home(), which
 * installs the app, starts the home activity, binds the listener and waits for Alpha's row.
 * Notifications then reach the launcher only through post(), which adds to the shadow's active
 * list before calling onNotificationPosted. popup() and rows() open and lay out Alpha's popup so
 * its children can be read, and tearDown resets the shared HomeTestSupport state after every test.
 */
package dralalio.launcher.notification

import android.app.Notification
import android.app.PendingIntent
import android.app.Person
import android.app.RemoteAction
import android.content.Intent
import android.content.pm.ShortcutInfo
import android.graphics.drawable.Icon
import android.os.Process
import android.service.notification.StatusBarNotification
import android.view.View
import android.view.textclassifier.TextClassification
import android.view.textclassifier.TextClassificationManager
import android.view.textclassifier.TextClassifier
import android.view.textclassifier.TextLinks
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import dralalio.launcher.R
import dralalio.launcher.core.LauncherComponent
import dralalio.launcher.ui.HomeActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import unnamed.AddFavoritesToolbarScreen
import unnamed.HomeTestSupport
import unnamed.HomeTestSupport.await
import unnamed.HomeTestSupport.install
import unnamed.HomeTestSupport.row
import unnamed.HomeTestSupport.startHome
import unnamed.HomeTestSupport.texts
import unnamed.SectionedItemAdapter

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class NotificationsTest {

    private val application get() = RuntimeEnvironment.getApplication()
    /**
     * Used both as the installed app in home() and as the posting package of every
     * StatusBarNotification, so each notification belongs to Alpha's row.
     */
    private val pkg = "com.example.alpha"

    /**
     * Set by home(); a test that reads activity, component or listener before calling home() fails
     * with an uninitialized lateinit.
     */
    private lateinit var activity: HomeActivity
    private lateinit var component: LauncherComponent
    private lateinit var listener: NotificationListener

    @After
    fun tearDown() = HomeTestSupport.reset()

    /** Alpha installed, all apps shown (or Alpha a favorite on the home list), and the listener bound as the system binds it once access is granted. */
    private fun home(favorite: Boolean = false) {
        install(pkg, "Alpha")
        val (a, c) = startHome(1)
        activity = a; component = c
        // setupService only creates the service, so onListenerConnected is called by hand before
        // anything is posted.
        listener = Robolectric.setupService(NotificationListener::class.java)
        listener.onListenerConnected()
        // For a favorite, the add-favorites screen is entered so Alpha's row can be tapped to add
        // it, and the stack then goes home; otherwise a swipe up shows the all-apps list where
        // Alpha's row appears.
        if (favorite) component.layoutManager.enterMode(AddFavoritesToolbarScreen(component, null)) else component.screenStack.onSwipeUp()
        await { row(activity, "Alpha") != null }
        if (favorite) row(activity, "Alpha")!!.performClick().also { component.screenStack.goHome() }
    }

    /**
     * Every notification uses the channel id "test" and the same small icon; build runs on the
     * builder after the title is set, so it can add or override anything.
     */
    private fun notification(title: String, build: Notification.Builder.() -> Unit = {}): Notification =
        Notification.Builder(application, "test").setSmallIcon(R.drawable.ic_add_white_24dp)
            .setContentTitle(title).apply(build).build()

    /** Posts as the system does: the notification becomes active and the listener is told. */
    private fun post(id: Int, notification: Notification): StatusBarNotification {
        // The returned sbn is what a test later passes to onNotificationRemoved, so removal refers
        // to the same notification that was posted.
        val sbn = StatusBarNotification(pkg, pkg, id, null, 0, 0, notification, Process.myUserHandle(), null, System.currentTimeMillis())
        // The active list is filled before the listener is told, so listener.activeNotifications
        // already holds the notification when later asserts read it.
        shadowOf(listener).addActiveNotification(sbn)
        listener.onNotificationPosted(sbn)
        return sbn
    }

    /**
     * Throws unless Alpha's row and its dot view exist, so it only works after home() has shown
     * the row.
     */
    private fun dot() = row(activity, "Alpha")!!.findViewById<View>(R.id.notification_dot)!!.visibility

    /** Alpha's popup, opened as the notification row opens it, in the home activity's window. */
    private fun popup(): RecyclerView {
        // single() fails unless the item store holds exactly one item.
        val item = component.repository.getItemStore().getAll().single()
        component.menuController.bindMenu(item.dbItem.id.toLong(), activity.findViewById(R.id.recycler_view)!!)
        // The tests take menuController reporting busy as the sign that the popup is up.
        await { component.menuController.isBusy() }
        return activity.findViewById(R.id.popup_view)!!
    }

    private fun rows(popup: RecyclerView): List<View> {
        // measure(0, 0) passes unspecified specs; the fixed 1000×2000 layout then makes the
        // RecyclerView bind its rows, so only rows that fit within 2000 px become children.
        popup.measure(0, 0); popup.layout(0, 0, 1000, 2000)
        return (0 until popup.childCount).map { popup.getChildAt(it) }
    }

    /**
     * Matches a row whose whole text list is exactly [text]; a row with a second text line does
     * not match.
     */
    private fun rowOf(popup: RecyclerView, text: String) = rows(popup).single { texts(it) == listOf(text) }

    @Test
    fun aPostedNotificationMarksTheAppAndShowsInItsPopupUntilItIsRemoved() {
        home()
        // Before any post, Alpha's dot is hidden.
        assertEquals(View.GONE, dot())

        val sbn = post(1, notification("Hello") { setContentText("from Alpha") })
        await { dot() == View.VISIBLE }
        // Title and content text come out as one text joined by a newline, in a single popup row.
        assertEquals(listOf("Hello\nfrom Alpha"), rows(popup()).flatMap { texts(it) })

        // Removal goes straight to the listener; the dot has to hide again without a new post.
        listener.onNotificationRemoved(sbn)
        await { dot() == View.GONE }
    }

    @Test
    fun aGroupSummaryIsLeftOutAndTheRankingOrdersThePopup() {
        home()
        // A summary of group "g" is expected to be left out of the popup entirely.
        post(1, notification("Summary") { setGroup("g"); setGroupSummary(true) })
        post(2, notification("Promotion") { setCategory(Notification.CATEGORY_PROMO) })
        post(3, notification("Mail") { setCategory(Notification.CATEGORY_EMAIL) })
        post(4, notification("Plain"))
        await { dot() == View.VISIBLE }

        // Posted as Promotion, Mail, Plain but expected as Mail, Plain, Promotion, so the order
        // comes from the ranking and not from posting order.
        assertEquals(listOf("Mail", "Plain", "Promotion"), rows(popup()).flatMap { texts(it) })
    }

    @Test
    fun aFavoritesNotificationRowOpensItsPopupWithItsShortcutWhereATapRunsTheContentIntentAndBackClosesIt() {
        home(favorite = true)
        // Built in Alpha's package context so the shortcut belongs to pkg and shows in Alpha's
        // popup.
        val shortcut = ShortcutInfo.Builder(application.createPackageContext(pkg, 0), "compose")
            .setShortLabel("Compose").setIntent(Intent("com.example.alpha.COMPOSE")).build()
        // The shortcut host permission is set before adding the shortcut, so the launcher can
        // query it.
        shadowOf(HomeTestSupport.launcherApps).apply { setHasShortcutHostPermission(true); addDynamicShortcut(shortcut) }
        val open = PendingIntent.getActivity(application, 0, Intent("com.example.alpha.OPEN"), PendingIntent.FLAG_IMMUTABLE)
        // With auto-cancel, a tap on the notification is expected to remove it from the active
        // list.
        post(1, notification("Hello") { setContentIntent(open); setAutoCancel(true) })
        // On the favorites list the notification gets its own row, titled "Hello".
        await { row(activity, "Hello") != null }
        val popup = activity.findViewById<RecyclerView>(R.id.popup_view)!!
        // Opens the popup from the expand button of the "Hello" row and waits until the popup is
        // visible.
        fun expand() {
            row(activity, "Hello")!!.findViewById<View>(R.id.expand_button)!!.performClick()
            await { popup.visibility == View.VISIBLE }
        }

        expand()
        // Sorted, so only which rows appear is checked, not whether the shortcut or the
        // notification comes first.
        assertEquals(listOf("Compose", "Hello"), rows(popup).flatMap { texts(it) }.sorted())
        activity.onBackPressed()
        // Back closes the popup at once, with no wait.
        assertEquals(View.GONE, popup.visibility)
        expand()
        rowOf(popup, "Hello").performClick()
        assertEquals("com.example.alpha.OPEN", shadowOf(application).nextStartedActivity.action)
        // The tap ran the content intent and left no active notification.
        assertEquals(0, listener.activeNotifications.size)
        assertEquals(View.GONE, popup.visibility)
    }

    @Test
    fun aSwipeCancelsAClearableNotificationButAnOngoingOneCannotBeSwiped() {
        home()
        post(1, notification("Clearable"))
        post(2, notification("Ongoing") { setOngoing(true) })
        await { dot() == View.VISIBLE }
        val popup = popup()
        // The adapter's swipe callback is called directly, so no touch gesture is simulated.
        val swipe = (popup.adapter as SectionedItemAdapter).swipeCallback

        val ongoing = popup.getChildViewHolder(rowOf(popup, "Ongoing"))
        // Zero movement flags means the ongoing row allows neither swipe nor drag.
        assertEquals(0, swipe.getMovementFlags(popup, ongoing))
        val clearable = popup.getChildViewHolder(rowOf(popup, "Clearable"))
        assertNotEquals(0, swipe.getMovementFlags(popup, clearable))
        // A swipe toward START on the clearable row stands for the user dismissing it.
        swipe.onSwiped(clearable, ItemTouchHelper.START)

        // Titles are read back from EXTRA_TITLE; only the ongoing notification is expected to stay
        // active.
        assertEquals(listOf("Ongoing"), listener.activeNotifications.map { it.notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString() })
    }

    @Test
    fun aConversationShowsItsMessagesAndTheSuggestedAction() {
        // The action every classification returns; tapping its row is expected to start
        // ACTION_DIAL.
        val call = RemoteAction(Icon.createWithResource(application, R.drawable.ic_add_white_24dp), "Call", "Call",
            PendingIntent.getActivity(application, 0, Intent(Intent.ACTION_DIAL), PendingIntent.FLAG_IMMUTABLE))
        // Installed before home() so the classifier is in place when the popup builds the
        // conversation row.
        application.getSystemService(TextClassificationManager::class.java)!!.setTextClassifier(object : TextClassifier {
            override fun generateLinks(request: TextLinks.Request): TextLinks {
                // The link starts at "555" and spans 8 characters, which covers "555-0100" in
                // "Call 555-0100", marked as a phone number with score 1.
                val start = request.text.indexOf("555")
                return TextLinks.Builder(request.text.toString())
                    .addLink(start, start + 8, mapOf(TextClassifier.TYPE_PHONE to 1f)).build()
            }

            override fun classifyText(request: TextClassification.Request): TextClassification =
                TextClassification.Builder().addAction(call).build()
        })
        home()
        val ann = Person.Builder().setName("Ann").build()
        post(1, notification("Ann") {
            setCategory(Notification.CATEGORY_MESSAGE)
            // Messaging style with "Me" as the user and two messages from Ann at 1000 and 2000 ms.
            style = Notification.MessagingStyle(Person.Builder().setName("Me").build())
                .addMessage("Hi", 1000L, ann).addMessage("Call 555-0100", 2000L, ann)
        })
        await { dot() == View.VISIBLE }
        val popup = popup()

        // The action row arrives after the conversation row, so the test waits for two rows before
        // reading them.
        await { rows(popup).size == 2 }
        // The conversation row holds the title, then one "sender: text" line per message; the
        // second row is the action's title.
        assertEquals(listOf("Ann\nAnn: Hi\nAnn: Call 555-0100", "Call"), rows(popup).flatMap { texts(it) })
        rowOf(popup, "Call").performClick()
        // Tapping the action row runs its PendingIntent.
        assertEquals(Intent.ACTION_DIAL, shadowOf(application).nextStartedActivity.action)
    }

    @Test
    fun theUsageDumpListsTheNotificationsExtrasFlagsAndRanking() {
        home()
        post(1, notification("Hello") { setAutoCancel(true) })

        // dump writes into the StringBuilder it is given.
        val dump = StringBuilder().also { component.notifications.dump(it) }.toString()
        // The dump starts with a "package - title" line for the notification.
        assertTrue(dump, dump.startsWith("$pkg - Hello\n"))
        // Extras are written as "key: value" lines.
        assertTrue(dump, "android.title: Hello\n" in dump)
        // Flags appear by lowercase name, each on its own line.
        assertTrue(dump, "auto_cancel\n" in dump)
    }
}
