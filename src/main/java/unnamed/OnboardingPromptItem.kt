/*
 * Builds one prompt tile for each integer prompt type. The constructor passes the base item an id,
 * label and icon, all looked up from the type in the companion object. The button text is resolved
 * once, and bind shows or hides the button from it. performAction picks the click behaviour by
 * type. Several branches write a preference and then ask the optional ItemRefresher to refresh
 * this item. Other branches post a message code or start another screen or flow.
 */
package unnamed

import android.content.Context
import android.view.View
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import dralalio.launcher.R
import dralalio.launcher.core.LauncherComponent
import dralalio.launcher.util.IdGenerator
import dralalio.launcher.util.ItemRefresher
import dralalio.launcher.util.KotlinUtil
import dralalio.launcher.util.LauncherUtils
import dralalio.launcher.util.SwitchCaseException
import dralalio.launcher.util.UpdateGate

/**
 * label and iconRes run before the object exists, so a type missing from their tables throws
 * SwitchCaseException during construction.
 */
class OnboardingPromptItem(launcher: LauncherComponent, private val listener: ItemRefresher?, private val type: Int) : BaseListItem(
    launcher, 3, IdGenerator.idForWidget(type), label(launcher.context, type),
    DrawableLoader.get(launcher.context, iconRes(type))
), TypedItem {

    var isHighlighted = false

    /**
     * Type 4 gets a limit of 10 and every other type gets 5; the value is fixed when the item is
     * created.
     */
    private val visibleLimit = computeLimit()

    /**
     * A result of 0 from getButtonLabelRes leaves this null, and bind then hides the button view.
     */
    private val buttonLabel = getButtonLabelRes(type).let { labelRes ->
        if (labelRes != 0) context.resources.getString(labelRes) else null
    }

    private fun computeLimit(): Int {
        return if (type == 4) 10 else 5
    }

    override fun getType(): Int {
        return type
    }

    override fun performAction(holder: TileAdapter.BaseTileViewHolder, view: View) {
        // The inherited action runs first, then the type-specific one.
        super.performAction(holder, view)

        // Each prompt type has its own click action; type 7 has none and is rejected
        when (type) {
            4 -> {
                // The tutorial types 4 and 13 each clear their own flag with apply, which writes
                // in the background, then ask the listener, if one was given, to refresh this
                // item.
                launcher.preferences.edit()
                    .putBoolean("dralalio.launcher.key.SHOW_MOST_USED_TUTORIAL", false)
                    .apply()
                listener?.refreshItem(this)
            }
            13 -> {
                launcher.preferences.edit()
                    .putBoolean("dralalio.launcher.key.SHOW_MEDIA_TUTORIAL", false)
                    .apply()
                listener?.refreshItem(this)
            }
            // Types 9, 8 and 12 only post a fixed message code, with no preference change or
            // refresh.
            9 -> launcher.messages.post(39)
            8 -> launcher.messages.post(38)
            12 -> launcher.messages.post(43)
            15 -> {
                // Type 15 opens a page using the clicked view's bounds, then turns off the weather
                // preference and refreshes.
                KotlinUtil.startActivityWithBounds(
                    context,
                    "https://issues.example/tracker/issues/1016",
                    view
                )
                launcher.preferences.edit()
                    .putBoolean("dralalio.launcher.key.WEATHER_ENABLED", false)
                    .apply()
                listener?.refreshItem(this)
            }
            14 -> {
                KotlinUtil.startActivityWithBounds(
                    context,
                    "https://blog.example/posts/shortcuts",
                    view
                )
                // Unlike the other branches, type 14 stores a fixed integer under the changelog
                // key instead of clearing a boolean.
                launcher.preferences.edit()
                    .putInt("dralalio.launcher.key.CHANGELOG_VERSION_CODE", 157)
                    .apply()
                listener?.refreshItem(this)
            }
            0 -> {
                // Type 0 gives haptic feedback, then selects entry 0 in the home screen's item
                // lookup.
                KotlinUtil.vibrate(context)
                launcher.layoutManager.homeScreen.getItemLookup().select(0)
            }
            10, 11 -> {
                // Types 10 and 11 share one message code.
                launcher.messages.post(34)
            }
            6 -> {
                UpdateGate.openStorePage(launcher, view)
            }
            5 -> {
                // Type 5 switches the home screen into the add-favourites toolbar mode, passing
                // null as its second argument.
                homeScreenController.enterMode(AddFavoritesToolbarScreen(launcher, null))
            }
            16 -> {
                // Type 16 registers a purchase listener before clearing its flag and refreshing.
                launcher.entitlements.addListener(PurchaseListener(launcher), false)

                launcher.preferences.edit()
                    .putBoolean("dralalio.launcher.key.NEW_YEAR_SPECIAL", false)
                    .apply()
                listener?.refreshItem(this)
            }
            2 -> {
                launcher.messages.post(26)
            }
            3 -> {
                launcher.messages.post(36)
            }
            1 -> launcher.notifications.requestAccess()
            else -> throw SwitchCaseException(type)
        }
    }

    override fun equals(o: Any?): Boolean {
        // Equality depends only on the type, so two prompts of the same type are equal whatever
        // launcher or listener they hold.
        return o is OnboardingPromptItem && o.getIndex() == getIndex()
    }

    override fun hashCode(): Int {
        // Mixes the inherited hash with the type using the usual multiply-by-31 step.
        var result = super.hashCode()
        result = 31 * result + getIndex()

        return result
    }

    /**
     * Returns the same value as getType.
     */
    fun getIndex(): Int {
        return type
    }

    override fun toString(): String {
        return "BAnswzWOWg{" +
                "JAnswymkY=" + getIndex() +
                '}'
    }

    override fun getVisibleLimit(): Int {
        return visibleLimit
    }

    override fun bind(holder: TileAdapter.BaseTileViewHolder) {
        super.bind(holder)

        // Only info tile holders carry the action text view; any other holder fails here with an
        // IllegalArgumentException that names it.
        require(holder is TileAdapter.InfoTileViewHolder) { "Failed requirement for $holder" }
        val hasButton = buttonLabel != null
        LauncherUtils.setVisible(holder.action1Text, hasButton)
        if (hasButton) {
            holder.action1Text.text = buttonLabel
        }
    }

    companion object {

        /**
         * Maps each type to its title. Types 0 and 6 insert the untranslated app name into a
         * format string, and the rest are plain resource lookups.
         */
        private fun label(context: Context, type: Int): CharSequence {
            return when (type) {
                0 -> {
                    val format = context.resources.getString(R.string.whichHomeApplicationNamed)
                    val appName = LauncherUtils.getStringById(context, R.string.app_name_untranslated)

                    String.format(format, appName)
                }
                1 -> context.resources.getString(R.string.title_missing_notification_access)
                2 -> context.resources.getString(R.string.notification_dots_enable_title_long)
                3 -> context.resources.getString(R.string.dialog_notifications_broken_title)
                4 -> context.resources.getString(R.string.tutorial_recently_used)
                13 -> context.resources.getString(R.string.tutorial_music)
                5 -> context.resources.getString(R.string.tutorial_no_favorites)
                6 -> {
                    val format = context.resources.getString(R.string.update_prompt_title)
                    val appName = LauncherUtils.getStringById(context, R.string.app_name_untranslated)

                    String.format(format, appName)
                }
                10 -> context.resources.getString(R.string.purchase_failed)
                11 -> context.resources.getString(R.string.purchase_verification_complete)
                9 -> context.resources.getString(R.string.changelog_widgets_summary)
                14 -> context.resources.getString(R.string.changelog_shortcuts)
                8 -> context.resources.getString(R.string.tutorial_long_press_text)
                12 -> context.resources.getString(R.string.weather_enter_location)
                15 -> context.resources.getString(R.string.pref_weather_warning)
                16 -> context.resources.getString(R.string.dialog_usage_title)
                else -> throw SwitchCaseException(type)
            }
        }

        @DrawableRes
        private fun iconRes(type: Int): Int {
            // Types 1 and 3 share an icon; any type without an entry throws.
            return when (type) {
                0 -> R.drawable.ic_outline_home_24dp
                1, 3 -> R.drawable.ic_outline_message_24px
                2 -> R.drawable.ic_outline_switch_on_24dp
                4 -> R.drawable.ic_outline_clock_24dp
                5 -> R.drawable.ic_round_star_border_24px
                6 -> R.drawable.ic_outline_get_app_24px
                8 -> R.drawable.ic_outline_touch_app_24px
                9 -> R.drawable.ic_outline_fiber_new_24px
                10 -> R.drawable.ic_error_outline_24px
                11 -> R.drawable.ic_outline_niagara
                12 -> R.drawable.ic_outline_location_on_24px
                13 -> R.drawable.ic_outline_music_note_24px
                14 -> R.drawable.ic_baseline_link_24px
                15 -> R.drawable.ic_info_outline_white_24dp
                16 -> R.drawable.ic_fireworks_24dp
                else -> throw SwitchCaseException(type)
            }
        }

        // 0 means the prompt shows no button
        @StringRes
        private fun getButtonLabelRes(type: Int): Int {
            // Unlike label and iconRes, unknown types return 0 here instead of throwing, so they
            // simply get no button.
            return when (type) {
                0, 4, 5, 9, 10, 11, 12 -> android.R.string.ok
                1 -> R.string.notification_access_positive
                2 -> R.string.notification_dots_enable_button_info
                3 -> R.string.dialog_notifications_broken_info_button
                13 -> android.R.string.ok
                14, 16 -> R.string.button_more
                15 -> R.string.pref_weather_warning_summary
                6 -> R.string.update_prompt_positive
                8 -> R.string.tutorial_long_press_positive
                else -> 0
            }
        }
    }
}
