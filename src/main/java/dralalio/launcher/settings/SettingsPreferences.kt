/*
 * Shows a stack of preference screens in a RecyclerView and turns row taps into LiveData events.
 * The adapter takes its rows from the top of the stack, or from the root screen when the stack is
 * empty. Each push, back step or reset tells the registered Listener which screen to show. Row
 * taps go through onRowClicked, which may flip a stored switch, publish a key or action id, or
 * push a sub-screen.
 */
package dralalio.launcher.settings

import android.graphics.Typeface
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.lifecycle.MutableLiveData
import androidx.recyclerview.widget.RecyclerView
import dralalio.launcher.R
import dralalio.launcher.core.LauncherComponent
import unnamed.PreferenceScreen
import unnamed.PreferenceScreen.Row

/**
 * The settings list: its screens, the adapter that shows them and the clicks it reports.
 * A clicked preference key goes to [clickedKey], a clicked action id to [clickedAction]; the settings
 * activity observes both.
 */
class SettingsPreferences(private val launcher: LauncherComponent) {

    /**
     * isAnimate is true only when a sub-screen is pushed; back, reset and a new registration pass
     * false.
     */
    interface Listener {
        fun showScreen(screen: PreferenceScreen, isAnimate: Boolean)
    }

    /**
     * Also receives a switch row's preference key, after its new value has been saved. Setting
     * value must happen on the main thread, where row click listeners run.
     */
    val clickedKey = MutableLiveData<String>()
    val clickedAction = MutableLiveData<Int>()

    /**
     * Declared before rootScreen because the About row refers to it; swapping the two would hand
     * that row a null subScreen while rootScreen initialises.
     */
    private val aboutScreen = PreferenceScreen(R.string.pref_about, rows = listOf(
        Row(R.string.pref_tips, action = 11),
        Row(R.string.pref_faq, action = 12),
        Row(R.string.pref_feedback, key = "key_mail"),
        Row(R.string.pref_analytics, key = "key_analytics"),
        Row(R.string.pref_privacy_policy, action = 13),
        Row(R.string.pref_terms, action = 14),
        Row(R.string.pref_licenses, action = 20)
    ))

    /**
     * Never pushed on the stack; the adapter falls back to it whenever the stack is empty.
     */
    private val rootScreen = PreferenceScreen(rows = listOf(
        Row(R.string.pref_pro, key = null, action = 34),
        Row(R.string.pref_new_year, key = "key_new_year"),
        Row(R.string.pref_category_appearance, isCategory = true),
        Row(R.string.pref_icon_pack, key = "key_icon_pack"),
        Row(R.string.pref_icon_size, key = "key_icon_size"),
        Row(R.string.pref_font, key = "key_change_font"),
        Row(R.string.pref_background_color_mode, key = "key_background_color_mode"),
        Row(R.string.pref_on_wallpaper_color_mode, key = "key_on_wallpaper_color_mode"),
        Row(R.string.pref_black_theme, switchKey = "dralalio.launcher.key.USE_BLACK_AS_DARK_THEME"),
        Row(R.string.pref_category_home, isCategory = true),
        Row(R.string.pref_widgets, key = "key_widgets"),
        Row(R.string.pref_hidden_apps, key = "key_hidden_apps"),
        Row(R.string.pref_add_shortcut, key = "key_add_shortcut"),
        Row(R.string.pref_media_category, key = "key_media_category"),
        Row(R.string.pref_custom_category, key = "key_custom_category"),
        Row(R.string.pref_google_button, switchKey = "dralalio.launcher.key.GOOGLE_BUTTON"),
        Row(R.string.pref_category_weather, isCategory = true),
        Row(R.string.pref_weather_units, key = "key_temperature_units"),
        Row(R.string.pref_weather_location, action = 43),
        Row(R.string.pref_location_permission, action = 18),
        Row(R.string.pref_about, subScreen = aboutScreen)
    ))

    val adapter = Adapter()

    /** True while a sub-screen of the settings is open. */
    fun isEnabled(): Boolean = adapter.isSubScreen()

    /** Goes back to the first settings screen. */
    fun resetIdle() {
        // Calls the listener only when a sub-screen was open.
        adapter.showRoot()
    }

    /** Rebinds the rows, whose summaries and switches may have changed. */
    fun notifyChanged() {
        // Summaries and switch states are read while binding, so rebinding shows the current font
        // name and preference values.
        adapter.notifyDataSetChanged()
    }

    fun unregisterListener() {
        // The stack is kept, so a later registration is shown the screen that was open.
        adapter.registerListener(null)
    }

    /**
     * One row can fire several outputs, in this order: toggle, key, action, sub-screen. For
     * example, the Pro row has no key and action 34, so it only sets clickedAction.
     */
    private fun onRowClicked(row: Row) {
        row.switchKey?.let { key ->
            val prefs = launcher.preferences
            // An unset switch reads as false, so the first tap stores true. apply updates the
            // in-memory value at once, so the rebind below already shows it.
            prefs.edit().putBoolean(key, !prefs.getBoolean(key, false)).apply()
            adapter.notifyDataSetChanged()
            clickedKey.value = key
        }
        row.key?.let { clickedKey.value = it }
        // An action of -1 reports nothing.
        if (row.action != -1) clickedAction.value = row.action
        row.subScreen?.let { adapter.push(it) }
    }

    inner class Adapter : RecyclerView.Adapter<Adapter.Holder>() {
        private var listener: Listener? = null
        /**
         * Holds only the sub-screens opened above the root.
         */
        private val stack = ArrayList<PreferenceScreen>()
        private val screen get() = stack.lastOrNull() ?: rootScreen
        private var recyclerView: RecyclerView? = null

        /**
         * The new year row shows only while its offer runs.
         */
        private val rows: List<Row>
            get() = screen.rows.filter {
                // Filtered again on every access, reading the preference each time.
                it.key != "key_new_year" ||
                    launcher.preferences.getBoolean("dralalio.launcher.key.NEW_YEAR_SPECIAL", false)
            }

        /**
         * The new listener is shown the current screen at once and without animation, so it
         * catches up with a sub-screen that is already open.
         */
        fun registerListener(listener: Listener?) {
            this.listener = listener
            listener?.showScreen(screen, false)
        }

        /** Shows the current screen's rows in [recyclerView], with the list's layout animation. */
        fun attach(recyclerView: RecyclerView) {
            this.recyclerView = recyclerView
            // Skips reassigning the adapter when it is already attached; the rebind that follows
            // still refreshes the rows.
            if (recyclerView.adapter !== this) recyclerView.adapter = this
            notifyDataSetChanged()
            recyclerView.scheduleLayoutAnimation()
        }

        fun isSubScreen() = stack.isNotEmpty()

        /**
         * Back from a sub-screen: returns to the screen before it and answers true; on the first
         * screen it answers false and nothing changes.
         */
        fun hasLayout(): Boolean {
            if (stack.isEmpty()) return false
            // After the pop, screen falls back to the next sub-screen down, or to rootScreen.
            stack.removeAt(stack.size - 1)
            listener?.showScreen(screen, false)
            return true
        }

        /**
         * Neither this, the back step nor the reset notifies the adapter. The rows come from the
         * new top screen on the next bind, such as through attach or notifyChanged.
         */
        fun push(sub: PreferenceScreen) {
            stack.add(sub)
            listener?.showScreen(sub, true)
        }

        fun showRoot() {
            if (stack.isEmpty()) return
            stack.clear()
            listener?.showScreen(screen, false)
        }

        override fun getItemCount() = rows.size

        /**
         * The type picks the row's height and title style in onCreateViewHolder: category (1) or
         * plain row (0).
         */
        override fun getItemViewType(position: Int) = if (rows[position].isCategory) 1 else 0

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
            val context = parent.context
            val density = context.resources.displayMetrics.density
            // 16dp in pixels. At density 2.625 this gives 42px to the sides and 21px above and
            // below.
            val padding = (16 * density).toInt()
            val layout = LinearLayout(context).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                // At density 2, a category row is at least 80px tall and a plain row at least
                // 112px.
                minimumHeight = ((if (viewType == 1) 40 else 56) * density).toInt()
                setPadding(padding, padding / 2, padding, padding / 2)
                layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT)
            }
            val texts = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
            val title = TextView(context).apply {
                setTextSize(TypedValue.COMPLEX_UNIT_SP, if (viewType == 1) 14f else 16f)
                if (viewType == 1) setTypeface(typeface, Typeface.BOLD)
            }
            val summary = TextView(context)
            texts.addView(title)
            texts.addView(summary)
            // Zero width with weight 1 lets the texts take all the space the switch leaves, which
            // keeps the switch at the right end.
            layout.addView(texts, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            // The switch does not take taps, so they reach the row, whose click handler flips the
            // preference.
            val switch = SwitchCompat(context).apply { isClickable = false }
            layout.addView(switch)
            return Holder(layout, title, summary, switch)
        }

        override fun onBindViewHolder(holder: Holder, position: Int) {
            val row = rows[position]
            holder.title.setText(row.titleRes)
            // The font row shows the current font name instead of a summary resource.
            holder.summary.visibility = if (row.summaryRes != -1 || row.key == "key_change_font") View.VISIBLE else View.GONE
            if (row.key == "key_change_font") {
                holder.summary.text = launcher.fontManager.getFontName()
            } else if (row.summaryRes != -1) {
                holder.summary.setText(row.summaryRes)
            }
            holder.switch.visibility = if (row.switchKey != null) View.VISIBLE else View.GONE
            // Uses the same false default as onRowClicked, so the switch matches what a tap would
            // flip.
            row.switchKey?.let { holder.switch.isChecked = launcher.preferences.getBoolean(it, false) }
            if (row.isCategory) {
                // Setting a click listener, even a null one, makes the view clickable, so
                // clickable is turned off afterwards.
                holder.itemView.setOnClickListener(null)
                holder.itemView.isClickable = false
            } else {
                // The lambda captures this row; rebinding the holder replaces it.
                holder.itemView.setOnClickListener { onRowClicked(row) }
            }
        }

        inner class Holder(
            view: View,
            val title: TextView,
            val summary: TextView,
            val switch: SwitchCompat
        ) : RecyclerView.ViewHolder(view)
    }
}
