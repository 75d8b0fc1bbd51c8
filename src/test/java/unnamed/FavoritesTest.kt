/*
 * Covers favorites on the home list. pickFavorites installs three apps, opens the favorites
 * selection, taps Beta and then Alpha, and goes home; most of the tests start from that state. The
 * tests then check several things: the home list order and the stored PINNED_ORDER preference, and
 * a drag in the edit screen whose new order a fresh HomeActivity must read back. They also check
 * the edit screen's toasts and an app put aside and shown again through MediaCategoryAction.
 * tearDown resets the per-process launcher component after each test, so every test boots its own.
 */
package unnamed

import android.view.View
import dralalio.launcher.R
import dralalio.launcher.util.CustomSearchView
import org.junit.After
import org.robolectric.shadows.ShadowToast
import dralalio.launcher.core.LauncherComponent
import dralalio.launcher.ui.HomeActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import unnamed.HomeTestSupport.await
import unnamed.HomeTestSupport.install
import unnamed.HomeTestSupport.row
import unnamed.HomeTestSupport.startHome

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class FavoritesTest {

    @After
    fun tearDown() = HomeTestSupport.reset()

    /**
     * Collects every text in the bound rows of the home list and keeps only the three app labels,
     * so clock, date or tile texts don't enter the order; e.g. rows showing a clock, "Beta" and
     * "Alpha" give ["Beta", "Alpha"].
     */
    private fun homeApps(activity: HomeActivity): List<String> {
        val list = HomeTestSupport.homeList(activity)
        return (0 until list.childCount).flatMap { HomeTestSupport.texts(list.getChildAt(it)) }
            .filter { it in listOf("Alpha", "Beta", "Gamma") }
    }

    /** Picks Beta, then Alpha, as favorites, the way the menu's select-favorites tile does. */
    private fun pickFavorites(): Pair<HomeActivity, LauncherComponent> {
        install("com.example.alpha", "Alpha")
        install("com.example.beta", "Beta")
        install("com.example.gamma", "Gamma")
        // startHome(3) returns only once all three installed apps have records and the first boot
        // has finished, so the selection screen can list them.
        val (activity, component) = startHome(3)
        component.layoutManager.enterMode(AddFavoritesToolbarScreen(component, null))
        for (label in listOf("Beta", "Alpha")) {
            // Rows are bound only as the looper runs, so each tap waits for its row first.
            await { row(activity, label) != null }
            row(activity, label)!!.performClick()
        }
        // The favorites are read from the home list, so the test returns there before checking.
        component.screenStack.goHome()
        return activity to component
    }

    @Test
    fun selectedFavoritesLeadTheHomeListInTheOrderPicked() {
        val (activity, component) = pickFavorites()
        // The favorites lead in the order they were tapped, Beta first.
        await { homeApps(activity) == listOf("Beta", "Alpha") }
        // The stored order is the pinned records' database ids joined by a comma, first pick
        // first; e.g. Beta with id 2 and Alpha with id 1 give "2,1".
        assertEquals("${component.repository.pinnedItems[0].dbItem.id},${component.repository.pinnedItems[1].dbItem.id}",
            component.preferences.getString("dralalio.launcher.key.PINNED_ORDER", null))
    }

    @Test
    fun draggingAFavoriteInEditModeKeepsTheNewOrderAcrossARestart() {
        val (activity, component) = pickFavorites()
        // Edit mode rebinds the list, so the row must reappear before its view holder is read.
        component.layoutManager.enterEditHomeScreen()
        await { row(activity, "Alpha") != null }
        val list = HomeTestSupport.homeList(activity)
        // Finds the RecyclerView holder of the row showing label; the double-bang fails if no such
        // row is bound.
        fun holder(label: String) = list.findContainingViewHolder(row(activity, label)!!)!!

        // The touch helper's callback: the drag of Alpha over Beta, then the drop.
        val callback = component.layoutManager.itemTouchCallback
        // onMove has to accept the move for Alpha to take Beta's place.
        assertTrue(callback.onMove(list, holder("Alpha"), holder("Beta")))
        // clearView ends the drag; the restart below expects the new order to be stored by then.
        callback.clearView(list, holder("Alpha"))
        component.screenStack.goHome()

        // A new HomeActivity on the same process component must show Alpha before Beta.
        val restarted = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        await { homeApps(restarted) == listOf("Alpha", "Beta") }
    }

    @Test
    fun theEditScreensDragHandleShowsItsTutorialAndATapOnAFavoriteExplainsEditing() {
        val (activity, component) = pickFavorites()
        component.layoutManager.enterEditHomeScreen()
        await { row(activity, "Alpha") != null }
        val alpha = row(activity, "Alpha")!!
        // A click on the drag handle answers with the tutorial toast.
        alpha.findViewById<View>(R.id.drag_handle)!!.performClick()
        assertEquals(activity.getString(R.string.tutorial_drag_handle), ShadowToast.getTextOfLatestToast())

        // In edit mode a tap on the row does not launch the app; it shows the editing explanation.
        alpha.performClick()
        assertEquals(activity.getString(R.string.edit_mode_tap_explanation), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun anAppPutAsideLeavesTheHomeListAndSearchUntilItIsShownAgainAndUnpaidTheEditScreenAsksForPro() {
        install("com.example.alpha", "Alpha")
        install("com.example.beta", "Beta")
        val (activity, component) = startHome(2)
        // Both were opened lately, so the home list suggests them.
        component.repository.suggestions.setItems(component.repository.getItemStore().getAll())
        // Each call runs MediaCategoryAction, taps the row labelled label on the screen it opens,
        // and goes home; the steps below show that a second pick of the same app brings it back.
        fun pick(label: String) {
            MediaCategoryAction(component).run()
            await { row(activity, label) != null }
            row(activity, label)!!.performClick()
            component.screenStack.goHome()
        }
        pick("Beta")
        // After one pick Beta leaves the home list while Alpha stays.
        await { row(activity, "Alpha") != null && row(activity, "Beta") == null }
        component.screenStack.openSearch()
        // "eta" matches Beta, yet the app put aside must stay out of the search results too.
        activity.findViewById<CustomSearchView>(R.id.toolbar_search_view)!!.setQuery("eta", false)
        await { row(activity, "Beta") == null && component.layoutManager.isInSearch() }

        // Picking Beta a second time shows it again.
        pick("Beta")
        await { row(activity, "Beta") != null }

        // The edit screen lists the apps put aside, and their edit row, only with Pro.
        component.layoutManager.enterEditHomeScreen()
        // Without Pro the edit screen shows the purchase prompt built around the Pro title, and no
        // edit row.
        val proRequired = activity.getString(R.string.purchase_pro_required, activity.getString(R.string.purchase_pro_title))
        await { row(activity, proRequired) != null }
        assertEquals(null, row(activity, activity.getString(R.string.app_options_edit)))
    }
}
