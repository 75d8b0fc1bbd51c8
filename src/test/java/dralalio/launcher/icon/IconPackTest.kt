/*
 * Tests icon packs against a fake pack. installPack registers a package whose activity answers the
 * first icon-pack action, and it plugs PackResources into Robolectric's per-package resources to
 * serve xml lists and one-colour PNG drawables. Each test starts home with Alpha installed, opens
 * the icon-pack setting by publishing its key, and taps rows of the dialog that opens. The result
 * is read as the centre pixel colour of Alpha's list icon, polled with await because icons reload
 * asynchronously.
 */
package dralalio.launcher.icon

import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.ResolveInfo
import android.content.res.Resources
import android.content.res.XmlResourceParser
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.os.Process
import android.util.TypedValue
import android.util.Xml
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.WhichButton
import com.afollestad.materialdialogs.actions.getActionButton
import com.afollestad.materialdialogs.list.getRecyclerView
import dralalio.launcher.R
import dralalio.launcher.core.LauncherApplication
import dralalio.launcher.core.LauncherComponent
import dralalio.launcher.details.DetailsActivity
import dralalio.launcher.settings.SettingsActivity
import dralalio.launcher.ui.HomeActivity
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.io.StringReader
import java.lang.reflect.Proxy
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowPackageManager
import unnamed.HomeTestSupport
import unnamed.HomeTestSupport.await
import unnamed.HomeTestSupport.install
import unnamed.HomeTestSupport.row
import unnamed.HomeTestSupport.startHome

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class IconPackTest {

    private val application get() = RuntimeEnvironment.getApplication()

    @After
    fun tearDown() {
        // ShadowPackageManager.resources is static, so a pack registered in one test would
        // otherwise still be there in the next.
        ShadowPackageManager.resources.clear()
        HomeTestSupport.reset()
    }

    /** A pack's resources: its xml files by name and its one-colour PNG drawables by name. */
    private class PackResources(base: Resources, val xml: Map<String, String>, val colors: Map<String, Int>) :
        Resources(base.assets, base.displayMetrics, base.configuration) {
        /**
         * The xml names come first, then the drawables; a name's position in this list defines its
         * resource id.
         */
        private val names = xml.keys.map { "xml/$it" } + colors.keys.map { "drawable/$it" }

        /**
         * Returns the base plus the index for a known type and name, and 0 otherwise. With the
         * maps in installPack, xml/appfilter is base+0, xml/drawable is base+1, drawable/alpha_red
         * is base+2 and drawable/blue is base+3.
         */
        override fun getIdentifier(name: String, defType: String?, defPackage: String?): Int =
            names.indexOf("$defType/$name").let { if (it < 0) 0 else 0x7e010000 + it }

        /**
         * Reverses getIdentifier: subtracting the base gives the index, and the type prefix is
         * dropped, so base+2 yields alpha_red.
         */
        private fun name(id: Int) = names[id - 0x7e010000].substringAfter('/')

        override fun getResourceEntryName(id: Int) = name(id)

        override fun getXml(id: Int): XmlResourceParser {
            // Each call gets a fresh pull parser over the stored xml text, so several readers do
            // not share a position.
            val parser = Xml.newPullParser().apply { setInput(StringReader(xml.getValue(name(id)))) }
            // XmlResourceParser is an interface, so a dynamic proxy forwards each call, by method
            // name and parameter types, to the pull parser. close is answered with null and never
            // forwarded.
            return Proxy.newProxyInstance(javaClass.classLoader, arrayOf(XmlResourceParser::class.java)) { _, m, args ->
                if (m.name == "close") null else parser.javaClass.getMethod(m.name, *m.parameterTypes).invoke(parser, *(args ?: emptyArray()))
            } as XmlResourceParser
        }

        /**
         * Each open renders a new 48×48 bitmap filled with the mapped colour and returns it
         * PNG-encoded; the TypedValue is not touched.
         */
        override fun openRawResource(id: Int, value: TypedValue): InputStream {
            val bitmap = Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888).apply { eraseColor(colors.getValue(name(id))) }
            return ByteArrayInputStream(ByteArrayOutputStream().also { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray())
        }
    }

    /** Installs an icon pack that answers the first pack action and maps Alpha to a red icon. */
    private fun installPack(pkg: String = "com.example.pack") {
        // nonLocalizedLabel gives the package a label without any string resource.
        val app = ApplicationInfo().apply { packageName = pkg; nonLocalizedLabel = "Red pack" }
        val activity = ActivityInfo().apply { packageName = pkg; name = "$pkg.Icons"; applicationInfo = app; exported = true }
        shadowOf(application.packageManager).installPackage(PackageInfo().apply {
            packageName = pkg; applicationInfo = app; activities = arrayOf(activity)
        })
        // Only the first action of R.array.icon_pack_launchers resolves to the pack's activity.
        shadowOf(application.packageManager).addResolveInfoForIntent(
            Intent(application.resources.getStringArray(R.array.icon_pack_launchers)[0]), ResolveInfo().apply { activityInfo = activity })
        // appfilter maps Alpha's Main component to alpha_red, which is red. The drawable list
        // holds one category and the single item blue, which is what the pack's icon list shows.
        ShadowPackageManager.resources[pkg] = PackResources(application.resources, mapOf(
            "appfilter" to """<resources><item component="ComponentInfo{com.example.alpha/com.example.alpha.Main}" drawable="alpha_red"/></resources>""",
            "drawable" to """<resources><category title="Blues"/><item drawable="blue"/></resources>"""),
            mapOf("alpha_red" to Color.RED, "blue" to Color.BLUE))
    }

    /**
     * Renders the drawable to a bitmap and reads its middle pixel; because the fake icons are
     * single-coloured, that pixel tells which icon is shown.
     */
    private fun centre(drawable: Drawable?): Int {
        val bitmap = IconLoader.drawableToBitmap(drawable)!!
        return bitmap.getPixel(bitmap.width / 2, bitmap.height / 2)
    }

    private fun listIcon(activity: HomeActivity) = row(activity, "Alpha")!!.findViewById<ImageView>(R.id.icon_image_view)!!

    /** Taps row [index] of the dialog that shows now. */
    private fun choose(index: Int) {
        // The dialog opens asynchronously, so this polls until a MaterialDialog is showing.
        await { (ShadowDialog.getLatestDialog() as? MaterialDialog)?.isShowing == true }
        val list = (ShadowDialog.getLatestDialog() as MaterialDialog).getRecyclerView()
        // An exact 800×1600 measure and layout makes the RecyclerView bind its rows; otherwise the
        // view holder at index would not exist and the !! would throw.
        list.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 800, 1600)
        list.findViewHolderForAdapterPosition(index)!!.itemView.performClick()
    }

    private fun openSetting(component: LauncherComponent, key: String) {
        // A SettingsActivity is built first; the clicked key is then published through
        // component.settings, and the tests expect that setting's dialog to open.
        Robolectric.buildActivity(SettingsActivity::class.java).setup()
        component.settings.clickedKey.value = key
    }

    private fun home(): Pair<HomeActivity, LauncherComponent> {
        install("com.example.alpha", "Alpha")
        val (activity, component) = startHome(1)
        component.screenStack.onSwipeUp()
        await { row(activity, "Alpha") != null }
        return activity to component
    }

    @Test
    fun choosingAPackGivesTheAppItsDrawableAndNoneRestoresItsOwn() {
        installPack()
        val (activity, component) = home()
        // Alpha's own icon colour is captured so that choosing none can be compared against it; it
        // must not already be red, or the test would prove nothing.
        val own = centre(listIcon(activity).drawable)
        assertNotEquals(Color.RED, own)

        openSetting(component, "key_icon_pack")
        // In the pack chooser, row 1 is the installed pack and row 0 is no pack, as the
        // iconPackPackage checks confirm.
        choose(1)
        await { centre(listIcon(activity).drawable) == Color.RED }
        assertEquals("com.example.pack", component.iconLoader.iconPackPackage)

        openSetting(component, "key_icon_pack")
        choose(0)
        await { centre(listIcon(activity).drawable) == own }
        assertNull(component.iconLoader.iconPackPackage)
    }

    @Test
    fun aTallIconKeepsItsShapeCentredInTheSquareIcon() {
        // A red bitmap twice as tall as it is wide.
        val tall = Bitmap.createBitmap(24, 48, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }
        // badgeIcon returns encoded bytes. The red centre and the transparent pixel at the left
        // edge show that the tall shape is scaled to fit and centred, not stretched to fill the
        // width.
        val bytes = LauncherApplication.obtainComponent(application).iconLoader
            .badgeIcon(BitmapDrawable(application.resources, tall), Process.myUserHandle(), false).bytes!!
        val icon = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
        assertEquals(Color.RED, icon.getPixel(icon.width / 2, icon.height / 2))
        assertEquals(Color.TRANSPARENT, icon.getPixel(1, icon.height / 2))
    }

    @Test
    fun aPackWhoseAppIsRemovedIsCleared() {
        installPack()
        // The pack is also installed as an app with its Icons activity, so startHome gets 2 for
        // Alpha and the pack.
        install("com.example.pack", "Red pack", "com.example.pack.Icons")
        install("com.example.alpha", "Alpha")
        val (activity, component) = startHome(2)
        component.screenStack.onSwipeUp()
        openSetting(component, "key_icon_pack")
        choose(1)
        await { row(activity, "Alpha") != null && centre(listIcon(activity).drawable) == Color.RED }

        // Reporting the pack's removal through the LauncherApps shadow must clear the chosen pack
        // and bring back a non-red icon.
        shadowOf(HomeTestSupport.launcherApps).notifyPackageRemoved("com.example.pack")
        await { component.iconLoader.iconPackPackage == null && centre(listIcon(activity).drawable) != Color.RED }
    }

    @Test
    fun withoutPacksThePickerOffersTheStoreSearch() {
        val (_, component) = home()
        openSetting(component, "key_icon_pack")
        await { (ShadowDialog.getLatestDialog() as? MaterialDialog)?.isShowing == true }
        (ShadowDialog.getLatestDialog() as MaterialDialog).getActionButton(WhichButton.POSITIVE).performClick()
        // With no pack installed, the positive button starts a market: URI search whose q
        // parameter is the pref_icon_pack string.
        val search = shadowOf(application).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, search.action)
        assertEquals("market", search.data!!.scheme)
        assertEquals(application.getString(R.string.pref_icon_pack), search.data!!.getQueryParameter("q"))
    }

    @Test
    fun theDetailsEditIconPicksAPackIconAndResetRestoresTheOwn() {
        installPack()
        val (activity, component) = home()
        // lazy delays the long press and the activity build until the first editIcon call, after
        // the pack is chosen, and reuses the same sheet for the second call.
        val details by lazy {
            row(activity, "Alpha")!!.performLongClick()
            await { shadowOf(application).peekNextStartedActivity() != null }
            Robolectric.buildActivity(DetailsActivity::class.java, shadowOf(application).nextStartedActivity).setup().get()
        }
        fun editIcon() {
            val options = details.findViewById<RecyclerView>(R.id.recycler_view)!!
            options.measure(0, 0); options.layout(0, 0, 1000, 2000)
            (0 until options.childCount).map { options.getChildAt(it) }
                .first { it.findViewById<TextView>(android.R.id.text1)!!.text == details.getString(R.string.app_options_edit_icon) }.performClick()
        }

        openSetting(component, "key_icon_pack")
        choose(1)
        await { centre(listIcon(activity).drawable) == Color.RED }

        editIcon()
        // Row 0 resets the icon, row 1 is the pack, whose icons the home list then shows.
        choose(1)
        // Choosing the pack lists its drawables as rows named after them, so its one item, blue,
        // appears.
        await { row(activity, "blue") != null }
        row(activity, "blue")!!.performClick()
        // Going home and swiping up again reopens all apps, so Alpha's row is bound again with its
        // new icon.
        component.screenStack.goHome()
        component.screenStack.onSwipeUp()
        await { row(activity, "Alpha") != null && centre(listIcon(activity).drawable) == Color.BLUE }

        // Reset gives the app the icon it would have without one of its own: the pack's.
        editIcon()
        choose(0)
        await { row(activity, "Alpha") != null && centre(listIcon(activity).drawable) == Color.RED }
    }
}
