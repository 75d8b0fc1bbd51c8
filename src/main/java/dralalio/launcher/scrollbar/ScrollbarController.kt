/*
 * Holds scrollbar state for the home screen controller. It publishes visibility and section lists
 * through LiveData, tints its two icons from the theme palette, and sends user actions to the host
 * as numbered messages. bindSection stores a pending tile and mode, and attach consumes them by
 * entering that mode and scrolling to the tile. When a drag ends, updateScrolling re-binds that
 * pair and refreshes the runs of selectable rows.
 */
package dralalio.launcher.scrollbar

import android.graphics.drawable.Drawable
import androidx.core.graphics.drawable.DrawableCompat
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import dralalio.launcher.R
import dralalio.launcher.core.LauncherHost
import dralalio.launcher.util.LauncherUtils
import dralalio.launcher.util.SwitchCaseException
import unnamed.HomeScreenController
import unnamed.HomeScreenMode
import unnamed.PaletteColor
import unnamed.ScrollingListener
import unnamed.DrawableLoader
import unnamed.TileItem

class ScrollbarController(private val host: LauncherHost, private val adapter: HomeScreenController, private val listener: ScrollingListener) : Observer<PaletteColor> {
    /**
     * bindSection sets these together and attach clears them. refreshSection does nothing unless
     * both are non-null.
     */
    private var pendingTarget: TileItem? = null
    private var pendingSection: HomeScreenMode? = null

    private val positionFinder = adapter.items

    var currentSectionId: HomeScreenMode? = null
        private set
    var scrolling = false
        private set

    val sections = MutableLiveData<List<ScrollbarAdapter.Section>>()

    val visible = MutableLiveData<Boolean>()

    private var starDrawable = LauncherUtils.mutateDrawable(DrawableLoader.get(host.appContext, R.drawable.round_star_border_small)!!)
    private var settingsDrawable = LauncherUtils.mutateDrawable(DrawableLoader.get(host.appContext, R.drawable.ic_outline_settings_24dp)!!)

    val tagState = RowItem.withLabel(5, host.appContext.getString(R.string.app_name_untranslated_no_debug_tag))

    var lastHit: RowItem? = null
        private set

    /**
     * Read from preferences once at construction. Each later assignment recomputes visibility.
     */
    var hideInHome = host.preferences.getBoolean("dralalio.launcher.key.HIDE_SCROLLBAR_IN_HOME", false)
        set(value) {
            field = value
            updateVisible()
        }

    init {
        // If a palette is already set, LiveData delivers it here at once, so both icons are tinted
        // from the start and again on each theme change.
        host.themeManager.themeData.observeForever(this)

        updateVisible()
    }

    fun updateVisible(inHome: Boolean = adapter.modeId == 0) {
        // The scrollbar is hidden only when the preference is on and home (modeId 0) is shown. The
        // LiveData is written only on a change, so observers are not notified with a repeated
        // value.
        val visible = !(hideInHome && inHome)
        if (this.visible.value != visible) {
            this.visible.value = visible
        }
    }

    override fun onChanged(paletteColor: PaletteColor) {
        DrawableCompat.setTint(starDrawable, paletteColor.color)
        DrawableCompat.setTint(settingsDrawable, paletteColor.color)
    }

    @Suppress("UsePropertyAccessSyntax")
    fun openSettings() {
        host.messages.post(2)
    }

    fun openAbout() {
        host.messages.post(39)
    }

    /** Ends a drag and hides the scrollbar on screen (message 8 resets the scrollbar view). */
    fun hideScrollbar() {
        host.messages.post(8)
    }

    fun scrollToTop() {
        host.messages.post(0)
    }

    fun getDrawableForState(state: Int): Drawable {
        return when (state) {
            // Any state other than these four throws SwitchCaseException.
            1, 6, 12 -> starDrawable
            5 -> settingsDrawable
            else -> throw SwitchCaseException(state)
        }
    }

    fun setSection(id: HomeScreenMode, set: Boolean) {
        // Returns early when nothing would change: setting an id that is already current, or
        // clearing an id that is not current.
        if ((currentSectionId == id) == set) return

        currentSectionId = if (set) id else null
        sections.value = id.sectionList
    }

    fun refreshSection() {
        val target = pendingTarget ?: return
        val sectionId = pendingSection ?: return
        bindSection(target, sectionId)
    }

    fun updateScrolling(view: ScrollbarState, scrolling: Boolean, fromState: Int) {
        this.scrolling = scrolling
        if (!scrolling) {
            val isActiveAdapter = adapter.screenMode == currentSectionId
            val rowItems = currentSectionId?.items.orEmpty()
            refreshSection()
            // Refresh each run of selectable items that ends at a non-selectable item or the end of the list
            var lastNonSelectable = 0
            // The loop runs one past the end so the last run is flushed. For example, selectable
            // flags [yes, yes, no, yes] update the ranges (0,2) and (3,1).
            for (index in 0..rowItems.size) {
                if (index < rowItems.size && rowItems[index].getSectionItem()?.isPossiblySelectable() == true) continue
                // Ranges are sent only while the adapter's screen mode matches the current
                // section.
                if (isActiveAdapter) {
                    val size = index - lastNonSelectable
                    if (size > 0) {
                        adapter.updateItemRange(lastNonSelectable, size)
                    }
                }
                lastNonSelectable = index + 1
            }
            lastHit = null
            listener.onScrollingChanged(scrolling)
        } else {
            // When a drag starts, any running list scroll is stopped before listeners are told.
            view.stopRecyclerScroll()

            listener.onScrollingChanged(scrolling)
        }
    }

    fun applyState(state: RowItem) {
        lastHit = state
        currentSectionId?.items?.forEach { it.getSectionItem()?.applyState(state) }
    }

    fun bindSection(target: TileItem, sectionId: HomeScreenMode) {
        pendingTarget = target
        pendingSection = sectionId

        // During a drag the message is withheld. Once the drag ends, updateScrolling re-binds
        // through refreshSection.
        if (!scrolling) {
            host.messages.post(16)
        }
    }

    fun attach(fastScroller: ScrollbarState) {
        // Without a target nothing is consumed, so a pending section stays for a later call.
        val target = pendingTarget ?: return
        val sectionId = pendingSection
        if (sectionId != null) {
            adapter.enterMode(sectionId, false)

            val index = positionFinder.findTileIndex(target)
            // A negative index means the tile was not found, so no scroll happens.
            if (index >= 0) {
                fastScroller.scrollToPosition(index)
            }

            pendingSection = null
        }
        pendingTarget = null
    }

    companion object {
        @JvmField
        val idleState = RowItem(0)
        val activeState = RowItem(2)
    }
}
