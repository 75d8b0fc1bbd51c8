package unnamed

import android.app.PendingIntent
import android.appwidget.AppWidgetHost
import android.appwidget.AppWidgetHostView
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProviderInfo
import android.content.ComponentName
import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Process
import android.view.View
import android.view.ViewGroup
import dralalio.launcher.ui.HomeActivity
import java.lang.reflect.Proxy
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

/** Widget providers and the system's widget service, for the widget tests. */
object WidgetTestSupport {

    /**
     * A getter, so each read shadows the AppWidgetManager of the current test's application rather
     * than one kept from an earlier test.
     */
    val widgets get() = shadowOf(AppWidgetManager.getInstance(RuntimeEnvironment.getApplication()))

    /** The ids the launcher freed through the widget service. */
    val freed = ArrayList<Int>()

    /** Installs a widget provider of the (installed) package [pkg]; sizes are in pixels. */
    fun provider(pkg: String, cls: String, label: String, minHeight: Int = 200, configure: ComponentName? = null): AppWidgetProviderInfo {
        // This throws NameNotFoundException unless [pkg] is already installed in the package
        // manager, hence "installed" above.
        val app = RuntimeEnvironment.getApplication().packageManager.getApplicationInfo(pkg, 0)
        return AppWidgetProviderInfo().apply {
            provider = ComponentName(pkg, cls)
            providerInfo = ActivityInfo().apply { packageName = pkg; name = cls; applicationInfo = app; nonLocalizedLabel = label }
            this.configure = configure
            minWidth = 300; this.minHeight = minHeight; minResizeWidth = 200; minResizeHeight = 150
        }.also {
            // It is registered both ways so that a lookup by profile finds it too, not only the
            // plain installed list.
            widgets.addInstalledProvider(it)
            widgets.addInstalledProvidersForProfile(Process.myUserHandle(), it)
        }
    }

    /**
     * Stands in for the system's widget service, which Robolectric leaves out: it records freed ids
     * and answers a configure request with the provider's configure screen.
     */
    fun startService() {
        // Cleared on each start so that one test's freed ids never show up in the next.
        freed.clear()
        val service = Class.forName("com.android.internal.appwidget.IAppWidgetService")
        val proxy = Proxy.newProxyInstance(service.classLoader, arrayOf(service)) { _, method, args ->
            when (method.name) {
                "deleteAppWidgetId" -> { freed.add(args[1] as Int); null }
                "createAppWidgetConfigIntentSender" -> {
                    val id = args[1] as Int
                    val context = RuntimeEnvironment.getApplication()
                    val intent = Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)
                        .setComponent(AppWidgetManager.getInstance(context).getAppWidgetInfo(id).configure)
                        .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)
                    // The id doubles as the request code so that configure intents for different
                    // widgets stay distinct PendingIntents.
                    PendingIntent.getActivity(context, id, intent, PendingIntent.FLAG_IMMUTABLE).intentSender
                }
                else -> when (method.returnType) {
                    // Other calls get a neutral answer; null for a primitive return type would
                    // throw on unboxing.
                    java.lang.Boolean.TYPE -> false
                    Integer.TYPE -> 0
                    else -> null
                }
            }
        }
        // This reroutes every AppWidgetHost in the process, so stopService must undo it.
        ReflectionHelpers.setStaticField(AppWidgetHost::class.java, "sService", proxy)
    }

    fun stopService() = ReflectionHelpers.setStaticField(AppWidgetHost::class.java, "sService", null)

    /** The widget view shown in the laid-out home list. */
    fun widgetView(activity: HomeActivity): AppWidgetHostView? {
        // Depth-first: the first AppWidgetHostView in child order wins, and views inside it are
        // not searched.
        fun find(v: View): AppWidgetHostView? = when (v) {
            is AppWidgetHostView -> v
            is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { find(v.getChildAt(it)) }
            else -> null
        }
        return find(HomeTestSupport.homeList(activity))
    }

    /** Hands the activity a result, as the system does when a started screen closes. */
    fun result(activity: HomeActivity, requestCode: Int, resultCode: Int, data: Intent?) {
        // The call goes through reflection because onActivityResult is protected.
        ReflectionHelpers.callInstanceMethod<Unit>(activity, "onActivityResult",
            ReflectionHelpers.ClassParameter.from(Int::class.java, requestCode),
            ReflectionHelpers.ClassParameter.from(Int::class.java, resultCode),
            ReflectionHelpers.ClassParameter.from(Intent::class.java, data))
    }
}
