/*
 * Hosts the launcher's settings list: it themes itself from the shared component, binds the
 * component's settings adapter to a RecyclerView, and registers itself as that adapter's listener
 * so that showScreen updates the collapsing-toolbar title whenever a preference screen is shown.
 * User clicks arrive through two LiveData streams on appComponent.settings. String keys open
 * dialogs, refresh the theme, or finish the activity and hand work to the home layout. Integer
 * action ids request permissions, open the purchase screen or open a web page. Font-picker,
 * location-settings and permission results return through the activity callbacks, and onDestroy
 * detaches the listener and adapter so the shared adapter keeps no reference to this activity.
 */
package dralalio.launcher.settings

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.view.animation.AnimationUtils
import android.widget.ImageView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.RecyclerView
import dralalio.launcher.R
import dralalio.launcher.core.LauncherApplication
import dralalio.launcher.core.LauncherComponent
import dralalio.launcher.icon.IconLoader
import dralalio.launcher.purchase.ui.PurchaseProActivity
import dralalio.launcher.ui.WebViewActivity
import dralalio.launcher.util.SupportActions
import dralalio.launcher.util.SwitchCaseException
import dralalio.launcher.util.LocationHelper
import dralalio.launcher.weather.WeatherProvider
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.appbar.CollapsingToolbarLayout
import unnamed.AddShortcutAction
import unnamed.ColorAndWPManager
import com.afollestad.materialdialogs.MaterialDialog
import unnamed.MediaCategoryAction
import unnamed.PreferenceScreen
import unnamed.PrimaryWidgetPreviewScreen
import unnamed.YearInReviewDialog
import dralalio.launcher.settings.SettingsPreferences
import com.afollestad.materialdialogs.list.listItemsSingleChoice

/**
 * Acts as the settings adapter's listener, so the adapter drives which PreferenceScreen this
 * activity shows.
 */
class SettingsActivity : AppCompatActivity(), SettingsPreferences.Listener {
    /**
     * Set first in onCreate, because every later step reads theme, settings and helpers from it.
     */
    private lateinit var appComponent: LauncherComponent

    private lateinit var appBar: AppBarLayout
    private lateinit var collapsingToolbar: CollapsingToolbarLayout
    private lateinit var recyclerView: RecyclerView
    /**
     * Activity title captured after the toolbar is installed, used as the fallback when a screen
     * has neither a title resource nor a title string.
     */
    private lateinit var originalTitle: String

    override fun onCreate(savedInstanceState: Bundle?) {
        appComponent = LauncherApplication.obtainComponent(this)

        // The theme is applied before super.onCreate and setContentView, so the inflated layout
        // picks it up.
        setTheme(appComponent.themeManager.settingsThemeRes)

        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_settings)

        appBar = findViewById(R.id.settings_appbar)!!
        collapsingToolbar = findViewById(R.id.settings_collapsing_toolbar)!!
        recyclerView = findViewById(R.id.settings_recycler)!!
        recyclerView.adapter = appComponent.settings.adapter
        recyclerView.layoutAnimation = AnimationUtils.loadLayoutAnimation(this, R.anim.settings_layout_fall_down)

        val toolbar = findViewById<Toolbar>(R.id.toolbar)

        setSupportActionBar(toolbar)
        val actionBar = supportActionBar
        actionBar?.setDisplayHomeAsUpEnabled(true)

        originalTitle = title.toString()

        val appLogo = findViewById<ImageView>(R.id.settings_logo)!!
        // Fade the logo out while the app bar collapses
        appBar.addOnOffsetChangedListener(AppBarLayout.OnOffsetChangedListener { _, offset ->
            var percentage = Math.max(0f, offset * 1.6f / appBar.height + 1)
            // Offset is 0 when fully expanded and grows negative while collapsing; with a 200 px
            // bar and offset -50, the base is 1 - 0.4 = 0.6 and squaring gives alpha 0.36, while
            // from offset -125 onward the base clamps to 0 and the logo is fully hidden.
            percentage *= percentage
            appLogo.alpha = percentage
        })

        // Registration lets the adapter call showScreen; it is undone in onDestroy.
        appComponent.settings.adapter.registerListener(this)

        val settings = appComponent.settings
        settings.clickedKey.observe(this, Observer<String>() { key ->
            if (key == null) {
                return@Observer
            }
            // Keys not listed below fall through with no action.
            when (key) {
                "key_analytics" -> appComponent.tracker.showAnalytics(this@SettingsActivity)
                "key_background_color_mode" -> appComponent.themeManager.showBackgroundDialog(
                    this@SettingsActivity)
                "key_widgets" -> {
                    // The overridden finish plays the slide-out transition before the widget
                    // preview is opened on the component.
                    finish()
                    PrimaryWidgetPreviewScreen.open(appComponent)
                }
                "key_new_year" -> {
                    finish()
                    // The home layout is notified and the dialog is queued on the component, so it
                    // is shown after this activity closes.
                    appComponent.layoutManager.notifyChanged()
                    appComponent.dialogQueue.enqueue(YearInReviewDialog(appComponent))
                }
                "dralalio.launcher.key.USE_BLACK_AS_DARK_THEME" -> {
                    // The preference is re-read on every toggle, even when nothing visible
                    // changes.
                    appComponent.themeManager.readUseBlackTheme()
                    // The black theme only shows in night mode, so only then is the theme updated
                    // and the activity recreated.
                    if (ColorAndWPManager.isNightMode(this@SettingsActivity)) {
                        appComponent.themeNotifier.refresh()
                        recreate()
                    }
                }
                "dralalio.launcher.key.GOOGLE_BUTTON" -> MaterialDialog(this)
                    .title(res = R.string.pref_google_button)
                    .message(res = R.string.dialog_google_button_text)
                    .positiveButton(res = android.R.string.ok) { }
                    .show()
                "key_mail" -> SupportActions.showFeedback(appComponent, this@SettingsActivity)
                "key_change_font" -> {
                    MaterialDialog(this).apply {
                        title(res = R.string.pref_font)
                        // Index 1 is preselected when a custom font is installed, and because
                        // waitForPositiveButton is false, a tap acts at once without an OK button.
                        listItemsSingleChoice(
                            items = listOf(
                                getString(R.string.font_name_default),
                                getString(R.string.font_name_fallback)),
                            initialSelection = if (appComponent.fontManager.hasCustomFont()) 1 else 0,
                            waitForPositiveButton = false) { dialog, index, _ ->
                            if (index == 0) {
                                // Picking the default font only resets and refreshes when a custom
                                // font is actually installed, so reselecting the default does
                                // nothing.
                                if (appComponent.fontManager.hasCustomFont()) {
                                    appComponent.fontManager.resetFont()
                                    appComponent.settings.notifyChanged()
                                    appComponent.themeNotifier.refresh()
                                }
                            } else {
                                // 5404: font picker request
                                startActivityForResult(appComponent.fontManager.createPickFontIntent(),
                                    5404)
                                // The supported file types are shown as a toast while the system
                                // picker is opening.
                                Toast.makeText(this@SettingsActivity, R.string.font_file_types,
                                    Toast.LENGTH_LONG).show()
                            }
                            // Both branches close the dialog once the choice has been handled.
                            dialog.dismiss()
                        }
                        negativeButton(res = android.R.string.cancel)
                    }.show()
                }
                "key_temperature_units" -> {
                    val useMetric = WeatherProvider.usesMetricUnits(appComponent.preferences)
                    // Index 0 of the choice list stands for metric, so metric units preselect row
                    // 0 and imperial units preselect row 1.
                    val newSelection = if (useMetric) 0 else 1
                    MaterialDialog(this).apply {
                        title(res = R.string.pref_weather_units)
                        listItemsSingleChoice(res = R.array.use_metric,
                            initialSelection = newSelection) {
                            _, index, _ ->
                            val metric = index == 0
                            // The preference is written only when the choice differs from the
                            // stored value.
                            if (metric != useMetric) {
                                appComponent.preferences.edit()
                                    .putBoolean("dralalio.launcher.key.USE_METRIC_UNITS", metric)
                                    .apply()
                            }
                        }
                    }.show()
                }
                "key_icon_size" -> {
                    val iconSizeManager = appComponent.iconLoader
                    // Six options with size types 0 to 5, in list order, so a list index maps
                    // directly to a size type.
                    val sizes = listOf(
                        IconLoader.IconSizeOption(appComponent, 0),
                        IconLoader.IconSizeOption(appComponent, 1),
                        IconLoader.IconSizeOption(appComponent, 2),
                        IconLoader.IconSizeOption(appComponent, 3),
                        IconLoader.IconSizeOption(appComponent, 4),
                        IconLoader.IconSizeOption(appComponent, 5))
                    val names = ArrayList<String>(sizes.size)
                    // The current size is located by IconSizeOption equality, not by reference,
                    // since fresh instances are built for the lookup.
                    val newIndex = sizes.indexOf(( IconLoader.IconSizeOption(appComponent, iconSizeManager.iconSizeType)))
                    val def = sizes[sizes.indexOf(( IconLoader.IconSizeOption(appComponent,
                        resources.getInteger(R.integer.default_icon_size_type))))]
                    // The option matching the resource default is flagged before the loop below
                    // builds the labels from toString.
                    def.isDefault = true
                    for (size in sizes) {
                        names.add(size.toString())
                    }
                    MaterialDialog(this).apply {
                        title(res = R.string.pref_icon_size)
                        listItemsSingleChoice(items = names, initialSelection = newIndex) { _, index, _ ->
                            if (index != newIndex) {
                                // Reselecting the current row writes nothing; otherwise the new
                                // type is persisted and the in-memory size updated together.
                                val iconSizeType = sizes[index].iconSizeType
                                appComponent.preferences.edit()
                                    .putInt("dralalio.launcher.key.ICON_SIZE_TYPE", iconSizeType)
                                    .apply()
                                iconSizeManager.iconSize = iconSizeManager
                                    .getIconSizePixels(iconSizeType)
                                // Density is derived from the pixel size just assigned, so
                                // iconSize must be set before this line.
                                iconSizeManager.density = iconSizeManager
                                    .nearestDensity(iconSizeManager.iconSize)
                                appComponent.themeNotifier.refresh()
                            }
                        }
                    }.show()
                }
                "key_add_shortcut" -> {
                    // The shortcut action is handed to the home layout to run once it is visible,
                    // then this activity closes.
                    appComponent.layoutManager.runWhenShown(AddShortcutAction(appComponent))
                    finish()
                }
                "key_media_category" -> {
                    appComponent.layoutManager.runWhenShown(MediaCategoryAction(appComponent))
                    finish()
                }
                "key_hidden_apps" -> {
                    // The activity closes first, then the home screen enters edit mode and the
                    // event is tracked.
                    finish()
                    appComponent.layoutManager.enterEditHomeScreen()
                    appComponent.tracker.track("menu_open_hidden_apps")
                }
                "key_on_wallpaper_color_mode" -> {
                    appComponent.themeManager.showDarkTextDialog(this@SettingsActivity)
                }
                "key_custom_category" -> {
                    // The home layout is both refreshed and notified before this activity closes.
                    appComponent.layoutManager.refresh()
                    appComponent.layoutManager.notifyChanged()
                    finish()
                }
                "key_icon_pack" -> {
                    appComponent.iconProvider.showIconPackPicker(this@SettingsActivity, appComponent)
                }
            }
        })

        // Ids 18, 43 and 34 are handled directly and return; every other id must map to a web view
        // type.
        settings.clickedAction.observe(this, Observer<Int>() {
            when (it) {
                18 -> {
                    LocationHelper.requestLocationPermission(this)
                    return@Observer
                }
                43 -> {
                    val screen = appComponent.weather.locationProvider()
                    // The provider may be null, and then nothing is requested.
                    screen?.requestPermission(this)
                    return@Observer
                }
                34 -> {
                    PurchaseProActivity.start(appComponent, this)
                    return@Observer
                }
            }
            // Remaining ids map to a web view page type
            val webViewType = when (it) {
                // For example, action 11 opens web view type 4; any id outside 11 to 14 and 20
                // throws SwitchCaseException.
                11 -> 4
                12 -> 3
                13 -> 1
                14 -> 2
                20 -> 5
                else -> throw SwitchCaseException(it)
            }
            startActivity(Intent(this, WebViewActivity::class.java)
                .putExtra("dralalio.launcher.INTENT_EXTRA_WEB_VIEW_TYPE", webViewType))
        })
    }

    override fun onStart() {
        super.onStart()
        appComponent.entitlements.queryPurchasesAsync()
    }

    override fun showScreen(screen: PreferenceScreen, isAnimate: Boolean) {
        // Screen changes from the adapter always reset scrolling.
        showScreen(screen, isAnimate, true)
    }

    private fun showScreen(screen: PreferenceScreen, isAnimate: Boolean, resetScroll: Boolean) {
        // With isAnimate true the bar collapses, otherwise it expands; resetScroll is passed as
        // the animate flag.
        appBar.setExpanded(!isAnimate, resetScroll)
        // Title priority: titleRes unless it is -1, then a non-empty titleString, else the
        // original activity title.
        val runnable = {
            if (screen.titleRes != -1) {
                collapsingToolbar.title = getString(screen.titleRes)
            } else if (screen.titleString.length > 0) {
                collapsingToolbar.title = screen.titleString
            } else {
                collapsingToolbar.title = originalTitle
            }
        }
        if (resetScroll) {
            // On a reset the title change is posted to the app bar's queue instead of being
            // applied at once.
            appBar.post(runnable)
        } else {
            runnable()
        }
        // The adapter is attached to the list on every screen change.
        appComponent.settings.adapter.attach(recyclerView)
    }

    override fun onDestroy() {
        // Listener and adapter are cleared before super.onDestroy, so the shared adapter holds no
        // link to this destroyed activity.
        appComponent.settings.adapter.registerListener(null)
        recyclerView.adapter = null
        super.onDestroy()
    }

    override fun finish() {
        super.finish()
        // Every finish, including those in the key handlers above, uses the same slide transition.
        overridePendingTransition(R.anim.slide_in_top, R.anim.slide_out_bottom)
    }

    override fun onRequestPermissionsResult(requestCode: Int,
        permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Permission results are forwarded to LocationHelper regardless of request code.
        LocationHelper.handlePermissionResult(this, appComponent, requestCode, grantResults)
    }

    override fun onActivityResult(requestCode: Int,
        resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // 5403: location settings request, 5404: font picker request
        if (requestCode == LocationHelper.REQ_CODE_LOCATION_SETTINGS) {
            LocationHelper.handleActivityResult(appComponent, this, requestCode, resultCode, data)
        } else if (requestCode == 5404) {
            // A cancelled font pick returns silently with no toast.
            if (resultCode != Activity.RESULT_OK) {
                return
            }
            val uri = data?.data
            // A missing URI counts as invalid and gets the same error toast as a failed install.
            val valid = if (uri == null) {
                false
            } else {
                // installFont reports success as a boolean, which decides between refreshing the
                // settings and showing an error.
                appComponent.fontManager.installFont(uri)
            }
            if (valid) {
                appComponent.settings.notifyChanged()
                appComponent.themeNotifier.refresh()
            } else {
                Toast.makeText(this, R.string.error_font_invalid, Toast.LENGTH_SHORT).show()
            }
        }
    }

    public override fun onBackPressed() {
        // While the adapter's hasLayout() returns true, the press is consumed here and the
        // activity stays open.
        if (appComponent.settings.adapter.hasLayout()) {
            return
        }
        super.onBackPressed()
        // After the default back handling, the home layout is told to update.
        appComponent.layoutManager.notifyChanged()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            // The toolbar's up arrow follows the same back rules, including the hasLayout() check.
            android.R.id.home -> {
                onBackPressed()
                true
            }
            else -> false
        }
    }
}
