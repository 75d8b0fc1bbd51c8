package unnamed

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.IncrementalStatesInfo
import android.content.pm.LauncherActivityInfo
import android.content.pm.LauncherActivityInfoInternal
import android.content.pm.LauncherApps
import android.content.pm.PackageInfo
import android.os.Looper
import android.os.Process
import android.os.UserHandle
import java.time.Duration
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AppCompatDelegate
import androidx.recyclerview.widget.RecyclerView
import dralalio.launcher.R
import dralalio.launcher.core.LauncherApplication
import dralalio.launcher.core.LauncherComponent
import dralalio.launcher.ui.HomeActivity
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

/** Starts the home screen through the launcher's own boot, with apps installed in Robolectric. */
object HomeTestSupport {

    private val context: Context get() = RuntimeEnvironment.getApplication()

    val launcherApps: LauncherApps get() = context.getSystemService(LauncherApps::class.java)!!

    /** Installs a package with one launcher activity labelled [label], for [user]. */
    fun install(pkg: String, label: String, className: String = "$pkg.Main", user: UserHandle = Process.myUserHandle()): ComponentName {
        // The label is set on both the application and the activity, so either lookup finds it.
        val app = ApplicationInfo().apply { packageName = pkg; nonLocalizedLabel = label }
        val activity = ActivityInfo().apply {
            packageName = pkg; name = className; applicationInfo = app; nonLocalizedLabel = label; exported = true
        }
        shadowOf(context.packageManager).installPackage(PackageInfo().apply {
            packageName = pkg; applicationInfo = app; activities = arrayOf(activity)
        })
        // LauncherActivityInfo has no public constructor here, so reflection builds it around the
        // activity and user.
        val info = ReflectionHelpers.callConstructor(LauncherActivityInfo::class.java,
            ClassParameter.from(Context::class.java, context),
            ClassParameter.from(LauncherActivityInfoInternal::class.java,
                LauncherActivityInfoInternal(activity, IncrementalStatesInfo(false, 1f, 0L), user)))
        // LauncherApps lists the activity only after it is added for that user.
        shadowOf(launcherApps).addActivity(user, info)
        return ComponentName(pkg, className)
    }

    /** Opens the home activity; the first boot has built the app records when this returns. */
    fun startHome(apps: Int): Pair<HomeActivity, LauncherComponent> {
        val activity = Robolectric.buildActivity(HomeActivity::class.java,
            Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)).setup().get()
        val component = LauncherApplication.obtainComponent(activity)
        // Callers pass the number of launchable apps installed, not counting the launcher's own
        // entry. The wait ends only once the store holds exactly that many and BOOT_STATE is 1.
        await { component.repository.getItemStore().getAll().size == apps && component.preferences.getInt("dralalio.launcher.key.BOOT_STATE", 0) == 1 }
        return activity to component
    }

    /** Runs the main looper (and its clock, for animations) until [condition] holds; background work runs meanwhile. */
    fun await(condition: () -> Boolean) {
        // Polls for up to ten seconds of wall time and throws AssertionError on timeout.
        val end = System.currentTimeMillis() + 10_000
        while (System.currentTimeMillis() < end) {
            // idleFor also moves the looper clock, so delayed posts and animations run. The sleep
            // gives background threads time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            if (condition()) return
            Thread.sleep(10)
        }
        throw AssertionError("timed out")
    }

    /** The home list laid out, so that its rows are bound. */
    fun homeList(activity: HomeActivity): RecyclerView {
        ShadowLooper.idleMainLooper()
        val list = activity.findViewById<RecyclerView>(R.id.recycler_view)!!
        // A fixed 1080 by 20000 px frame lays out and binds every row, not only those a screen
        // would show. Width checks in the widget tests rely on the 1080.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 20000)
        return list
    }

    /** The row of the home list that shows [text]. */
    fun row(activity: HomeActivity, text: String): View? {
        val list = homeList(activity)
        // Returns the first row holding exactly [text] in any TextView, or null.
        return (0 until list.childCount).map { list.getChildAt(it) }.firstOrNull { text in texts(it) }
    }

    /** Taps row [index] of the list in the dialog shown last. */
    fun chooseInDialog(index: Int) {
        val list = ShadowDialog.getLatestDialog()
            .findViewById<RecyclerView>(com.afollestad.materialdialogs.R.id.md_recyclerview_content)!!
        // AT_MOST height lets the dialog list take only as many rows as it holds.
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.AT_MOST))
        list.layout(0, 0, 1000, 2000)
        // [index] counts laid-out child views, so it matches rows only while all of them fit in
        // the 2000 px.
        list.getChildAt(index).performClick()
        ShadowLooper.idleMainLooper()
    }

    /**
     * Collects every TextView's text depth-first. Other views add nothing.
     */
    fun texts(view: View): List<String> = when (view) {
        is TextView -> listOf(view.text.toString())
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    /** The launcher keeps one component per process: each test starts from none. */
    fun reset() {
        // Without this, the next test would reuse this test's component and its state.
        ReflectionHelpers.setStaticField(LauncherApplication::class.java, "component", null)
        // AppCompat keeps every activity's delegate and the night mode in static fields too: a night
        // mode set later would recreate this test's activities.
        ReflectionHelpers.getStaticField<androidx.collection.ArraySet<*>>(AppCompatDelegate::class.java, "sActiveDelegates").clear()
        ReflectionHelpers.setStaticField(AppCompatDelegate::class.java, "sDefaultNightMode", AppCompatDelegate.MODE_NIGHT_UNSPECIFIED)
    }
}
