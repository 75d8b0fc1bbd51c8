/*
 * Runs PurchaseProActivity under Robolectric with BillingClient.TestStore as the store and checks
 * the bottom sheet, the tilting card, the buy button and the no-network path. Both tests build the
 * activity with setup() and then call settle() so the slide-in and bounce animations end;
 * sheetOf() then takes the container's last child as the current sheet. The second test switches
 * the ConnectivityManager shadow between no network and Wi-Fi and fires its registered callbacks
 * by hand. tearDown clears TestStore and HomeTestSupport so a purchase given in one test doesn't
 * reach the next.
 */
package dralalio.launcher.purchase.ui

import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.Purchase
import dralalio.launcher.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowNetworkInfo
import org.robolectric.shadows.ShadowToast
import unnamed.HomeTestSupport
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class PurchaseProActivityTest {

    @After
    fun tearDown() {
        BillingClient.TestStore.clear()
        HomeTestSupport.reset()
    }

    /**
     * The newest sheet is the last child, so after one sheet replaces another this returns the new
     * one.
     */
    private fun sheetOf(activity: PurchaseProActivity): View {
        val container = activity.getContentContainer()
        return container.getChildAt(container.childCount - 1)
    }

    /** Runs the frames until the sheet's slide has ended and the buttons have bounced. */
    private fun settle() = repeat(40) { ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS) }

    @Test
    fun theSheetSlidesUpTheCardTiltsAndTheBuyButtonStartsThePurchaseFlow() {
        val activity = Robolectric.buildActivity(PurchaseProActivity::class.java).setup().get()
        settle()

        val container = activity.getContentContainer()
        val sheet = sheetOf(activity)
        assertEquals(View.VISIBLE, sheet.visibility)
        // Within 1 px the sheet's top is the container's height minus its own, so the sheet sits
        // flush with the bottom once the slide has ended.
        assertEquals((container.height - sheet.height).toFloat(), sheet.y, 1f)
        assertEquals(activity.getString(R.string.purchase_pro_title),
            sheet.findViewById<TextView>(R.id.title_text_view)!!.text.toString())
        // Before any purchase the card shows the locked state.
        assertEquals(activity.getString(R.string.purchase_pro_locked),
            activity.findViewById<TextView>(R.id.pro_state_text)!!.text.toString())

        // A drag on the screen tilts the card.
        val card = activity.findViewById<View>(R.id.pro_card)!!
        // Both events share the down time t; the move comes 50 ms later, 200 px right and 150 px
        // down of the down point, so both rotations change.
        val t = SystemClock.uptimeMillis()
        container.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 300f, 300f, 0))
        container.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 500f, 450f, 0))
        assertNotEquals(0f, card.rotationX)
        assertNotEquals(0f, card.rotationY)

        // The store stand-in cannot sell: the flow answers that purchases are unavailable.
        val buy = sheet.findViewById<TextView>(R.id.button_primary)!!
        assertEquals(activity.getString(R.string.purchase_pro_buy), buy.text.toString())
        buy.performClick()
        // The answer is read from the latest toast, so no dialog or new activity is expected from
        // the click.
        assertEquals(activity.getString(R.string.purchase_unavailable), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun withoutANetworkTheSheetSaysSoAndItsRetryQueriesThePurchasesAgain() {
        val cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)!!
        // No active network is set before the activity is built, so its first check finds none.
        shadowOf(cm).setActiveNetworkInfo(null)
        val controller = Robolectric.buildActivity(PurchaseProActivity::class.java).setup()
        val activity = controller.get()
        settle()

        val sheet = sheetOf(activity)
        assertEquals(activity.getString(R.string.error_no_network),
            sheet.findViewById<TextView>(R.id.title_text_view)!!.text.toString())
        // The primary button doubles as the retry.
        val retry = sheet.findViewById<TextView>(R.id.button_primary)!!
        assertEquals(activity.getString(R.string.error_no_network_button), retry.text.toString())
        // A purchase the store has but that could not be checked: the retry queries it again, and
        // the card tells that the purchase is not verified (no licence server is set).
        BillingClient.TestStore.givePurchase(Purchase("""{"purchaseToken":"t1","productId":"pro"}""", "sig"))
        retry.performClick()
        // The retry's query finishes asynchronously, so the test waits for the text rather than
        // reading it at once.
        HomeTestSupport.await {
            activity.findViewById<TextView>(R.id.pro_state_text)!!.text.toString() ==
                activity.getString(R.string.purchase_failed)
        }

        // The screen is left and shown again; then the network comes back: the error sheet slides
        // out and the purchase sheet in.
        controller.pause().stop().restart().start().resume()
        // Kept because sheetOf will return the new sheet once the error sheet is replaced.
        val errorSheet = sheet
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
            ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED))
        // The shadow does not call callbacks on its own, so each registered callback is told the
        // now-active network is available.
        shadowOf(cm).networkCallbacks.forEach { it.onAvailable(cm.activeNetwork!!) }
        settle()
        val container = activity.getContentContainer()
        // -1 from indexOfChild means the error sheet has been taken out of the container.
        assertEquals(-1, container.indexOfChild(errorSheet))
        assertEquals(activity.getString(R.string.purchase_pro_title),
            sheetOf(activity).findViewById<TextView>(R.id.title_text_view)!!.text.toString())
    }
}
