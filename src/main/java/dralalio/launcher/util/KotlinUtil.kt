/*
 * Holds app-wide helpers for a launcher: debug-only thread checks, retry loops with exponential
 * backoff for suspend blocks, and ways to start activities, pending intents, choosers and the home
 * screen, each falling back to a CrashReporter dialog or toast when no activity can be found.
 * Widget pin requests are read from intents and their RemoteViews rendered into bitmaps scaled to
 * a maximum width. Device checks read the manufacturer and a system property through reflection to
 * tell EMUI devices apart, and that result picks how openHomeSettings reaches the home-app
 * chooser. The object holds no mutable state, so its methods can be called in any order.
 */
package dralalio.launcher.util

import android.annotation.SuppressLint
import android.app.Activity
import android.app.ActivityOptions
import android.app.AlarmManager
import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProviderInfo
import android.content.ActivityNotFoundException
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.LauncherApps
import android.content.pm.PackageManager
import android.content.res.ColorStateList
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Point
import android.graphics.PorterDuff
import android.graphics.Rect
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.DeadObjectException
import android.os.Looper
import android.os.Parcelable
import android.os.TransactionTooLargeException
import android.os.VibrationEffect
import android.os.Vibrator
import android.provider.Settings
import android.service.notification.NotificationListenerService
import android.text.TextUtils
import android.view.View
import android.widget.FrameLayout
import android.widget.RemoteViews
import dralalio.launcher.core.LauncherApplication
import dralalio.launcher.core.LauncherComponent
import dralalio.launcher.notification.NotificationListener
import dralalio.launcher.savesystem.EntityException
import dralalio.launcher.ui.FakeActivity
import dralalio.launcher.ui.HomeActivity
import kotlinx.coroutines.delay
import unnamed.CrashReporter
import androidx.core.content.pm.PackageInfoCompat
import androidx.core.view.ViewCompat
import dralalio.launcher.util.LauncherUtils.getSlideInOptions
import dralalio.launcher.util.LauncherUtils.getViewTransitionOptions
import dralalio.launcher.util.LauncherUtils.isApi22OrLater
import dralalio.launcher.util.LauncherUtils.isApi23OrLater
import dralalio.launcher.util.LauncherUtils.isApi24OrLater
import dralalio.launcher.util.LauncherUtils.isApi26OrLater
import dralalio.launcher.util.LauncherUtils.isApi29OrLater

object KotlinUtil {

    /**
     * Throws only in debuggable builds and only when called on the main looper, so it asserts that
     * work runs off the main thread; release builds never throw.
     */
    fun assertLauncherMainThread() {
        if (LauncherApplication.isDebuggable
            && isCurrentLooper(Looper.getMainLooper())) {
            throw IllegalStateException("Check failed.")
        }
    }

    /**
     * The opposite check of assertLauncherMainThread: in debuggable builds it throws when the
     * caller is on any thread other than the main looper.
     */
    fun assertOnMainThread() {
        if (LauncherApplication.isDebuggable
            && !isCurrentLooper(Looper.getMainLooper())
        ) {
            throw IllegalStateException("Check failed.")
        }
    }

    private fun isCurrentLooper(looper: Looper): Boolean {
        return Looper.myLooper() == looper
    }

    /**
     * Uses LazyThreadSafetyMode.NONE, so the value is computed without any locking; two threads
     * reading it first at the same time may each run creator.
     */
    fun <T : Any> createLazy(creator: () -> T): Lazy<T> {
        return lazy(LazyThreadSafetyMode.NONE, creator)
    }

    /**
     * Maps a negative value v to -(v + 1), so -1 -> 0 and `Integer.MIN_VALUE` -> `Integer.MAX_VALUE`.
     *
     * Non-negative values are returned unchanged.
     */
    @JvmStatic
    fun negativeToComplement(i: Int): Int {
        var value = i
        if (value < 0) {
            // Incrementing before negating keeps the result in range: negating Integer.MIN_VALUE
            // directly would overflow back to MIN_VALUE, while MIN_VALUE + 1 negates to MAX_VALUE.
            ++value
            value = -value
        }
        return value
    }

    /**
     * True only for a plain launcher start: ACTION_MAIN with an explicit component, exactly one
     * category which is CATEGORY_LAUNCHER, no data, and extras that are either null or empty.
     */
    fun isLauncherIntent(intent: Intent?): Boolean {
        return Intent.ACTION_MAIN == intent?.action
                && intent.component != null
                && intent.categories != null
                && 1 == intent.categories.size
                && intent.hasCategory(Intent.CATEGORY_LAUNCHER)
                && TextUtils.isEmpty(intent.dataString)
                && intent.extras?.keySet()?.isEmpty() != false
    }

    /**
     * Looks only at the cause, so a TransactionTooLargeException or DeadObjectException thrown
     * directly, rather than wrapped, gives false.
     */
    fun isRemoteTransactionError(e: Exception): Boolean {
        return e.cause is TransactionTooLargeException || e.cause is DeadObjectException
    }

    /**
     * Makes maxAttempts - 1 attempts in the loop and one final attempt outside it, passing the
     * zero-based attempt index to block. A retryable failure waits and then doubles the delay up
     * to maxDelay; any other exception is rethrown at once. With the defaults the waits are 500,
     * 1000, 2000 ms and so on, reaching 64000 ms after seven doublings and staying there.
     */
    suspend fun <T> retryExponentialBackoff(
        maxAttempts: Int = Integer.MAX_VALUE,
        initialDelay: Long = 500,
        maxDelay: Long = 1000 * 64,
        canRetry: ((Exception) -> Boolean),
        block: suspend (Int) -> T
    ): T? {
        var currentDelay = initialDelay
        repeat(maxAttempts - 1) { attempt ->
            try {
                // A non-local return from the repeat lambda, so the first success ends the whole
                // function with its value.
                return block(attempt)
            } catch (e: Exception) {
                if (canRetry(e)) {
                    delay(currentDelay)
                    currentDelay = (currentDelay * 2.0).toLong().coerceAtMost(maxDelay)
                } else {
                    throw e
                }
            }
        }

        // The last attempt does not wait afterwards; a retryable failure here yields null instead
        // of throwing, so callers must treat null as giving up.
        return try {
            block(maxAttempts - 1)
        } catch (e: Exception) {
            if (canRetry(e)) {
                null
            } else {
                throw e
            }
        }
    }

    /**
     * Same schedule as retryExponentialBackoff, but only BRException is retried and every other
     * exception propagates. Results of block are discarded, and the function returns normally even
     * when every attempt failed. For maxAttempts = 3 the waits are 500 ms after attempt 0 and 1000
     * ms after attempt 1, then attempt 2 runs once more.
     */
    suspend fun <T> retryBillingOperation(
        maxAttempts: Int = Integer.MAX_VALUE,
        initialDelay: Long = 500,
        maxDelay: Long = 1000 * 64,
        block: suspend (Int) -> T
    ) {
        var currentDelay = initialDelay
        repeat(maxAttempts - 1) { attempt ->
            try {
                block(attempt)
                return
            } catch (e: BRException) {
                delay(currentDelay)
                currentDelay = (currentDelay * 2.0).toLong().coerceAtMost(maxDelay)
            }
        }

        try {
            block(maxAttempts - 1)
        } catch (e: BRException) {
            // a failure of the last attempt is ignored
        }
    }

    fun createViewIntent(url: String): Intent {
        return Intent(Intent.ACTION_VIEW, Uri.parse(url))
    }

    /**
     * Returns true if the send call went through and false when intent is null or the
     * PendingIntent was cancelled. Below API 23 the fill-in intent and the view's transition
     * options are not passed on.
     */
    fun sendPendingIntentWithView(
        context: Context,
        view: View,
        intent: PendingIntent?,
        fillIntent: Intent? = null
    ): Boolean {
        if (intent == null) return false
        return try {
            if (isApi23OrLater) {
                intent.send(
                    context, 0, fillIntent,
                    null /* onFinished */, null /* handler */,
                    null /* requiredPermission */, getViewTransitionOptions(view)
                )
            } else {
                intent.send()
            }

            true
        } catch (e: PendingIntent.CanceledException) {
            false
        }
    }

    /**
     * Behaves like sendPendingIntentWithView with a different parameter order and no default for
     * fillIntent; below API 23 fillIntent and view are likewise ignored.
     */
    fun sendPendingIntent(
        context: Context,
        intent: PendingIntent?,
        fillIntent: Intent?,
        view: View
    ): Boolean {
        if (intent == null) return false
        if (isApi23OrLater) {
            try {
                intent.send(
                    context, 0, fillIntent,
                    null /* onFinished */, null /* handler */,
                    null /* requiredPermission */, getViewTransitionOptions(view)
                )
            } catch (e: PendingIntent.CanceledException) {
                return false
            }
        } else {
            try {
                intent.send()
            } catch (e: PendingIntent.CanceledException) {
                return false
            }
        }
        return true
    }

    /**
     * Also true when the key has no extra, so it only rejects an extra that is present and of
     * another class.
     */
    fun hasExtraOfType(intent: Intent, key: String?, clazz: Class<*>): Boolean {
        val extra = intent.getParcelableExtra<Parcelable>(key)
        return extra == null || clazz.isInstance(extra)
    }

    fun getPinItemRequest(intent: Intent): LauncherApps.PinItemRequest? {
        // The safe cast gives null both when the extra is missing and when it holds some other
        // Parcelable.
        return intent.getParcelableExtra<Parcelable>(LauncherApps.EXTRA_PIN_ITEM_REQUEST) as? LauncherApps.PinItemRequest
    }

    fun getPreviewViews(request: LauncherApps.PinItemRequest): RemoteViews? {
        val values = request.extras ?: return null
        // Any value under the preview key that is not a RemoteViews, including a missing one,
        // yields null.
        val remoteViews = values[AppWidgetManager.EXTRA_APPWIDGET_PREVIEW]
        return if (remoteViews is RemoteViews) remoteViews else null
    }

    /**
     * Inflates views into a throwaway FrameLayout, measures it to exactly the widget's minimum
     * size and lays it out; failures while applying, measuring or laying out give null. It then
     * draws the view into an ARGB_8888 bitmap, shrunk when the preview is wider than maxWidth.
     */
    fun renderPreview(
        context: Activity,
        views: RemoteViews,
        widgetInfo: AppWidgetProviderInfo,
        maxWidth: Int
    ): Bitmap? {
        val size = getWidgetSize(widgetInfo)

        val width = size.x
        val height = size.y

        val preview: View
        var previewWidth: Int
        var previewHeight: Int

        try {
            preview = views.apply(context, FrameLayout(context))
            preview.measure(
                View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY)
            )
            previewWidth = preview.measuredWidth
            previewHeight = preview.measuredHeight
            preview.layout(0, 0, previewWidth, previewHeight)
        } catch (e: Exception) {
            return null
        }

        // Compare with the max size
        val scale: Float
        // Scales only when maxWidth is positive and smaller than the measured width. Example: a
        // 400x200 preview with maxWidth 100 gives scale 0.25, a 100x50 bitmap; a maxWidth of 0 or
        // 500 keeps scale 1 and the full size.
        if (maxWidth in 1 until previewWidth) {
            scale = maxWidth / previewWidth.toFloat()
            previewHeight = (previewHeight * scale).toInt()
            previewWidth = maxWidth
        } else {
            scale = 1f
        }
        val bitmap = Bitmap.createBitmap(previewWidth, previewHeight, Bitmap.Config.ARGB_8888)
        val c = Canvas(bitmap)
        // The canvas is scaled rather than the view re-laid out, so the view draws at its full
        // layout coordinates and lands in the smaller bitmap.
        c.scale(scale, scale)
        preview.draw(c)
        // Detaches the canvas from the bitmap before returning it.
        c.setBitmap(null)
        return bitmap
    }

    fun getWidgetSize(widgetInfo: AppWidgetProviderInfo): Point {
        // minWidth and minHeight are already pixel sizes: the system converts the dp of the
        // widget's meta-data when it reads them.
        val width = widgetInfo.minWidth
        val height = widgetInfo.minHeight
        return Point(width, height)
    }

    /**
     * Compares Build.MANUFACTURER without regard to case.
     */
    private val isHuawei: Boolean get() {
        val brand = Build.MANUFACTURER
        return brand.equals("huawei", ignoreCase = true)
    }

    /**
     * The default options are computed from context at each call. If no activity can handle the
     * chooser, a fallback dialog is shown instead of throwing.
     */
    fun startChooser(
        context: Context,
        intent: Intent,
        options: Bundle? = getSlideInOptions(context),
        isExported: Boolean = true
    ) {
        try {
            val chooser = Intent.createChooser(intent, null)
            chooser.prepareIntent(isExported)
            context.startActivity(chooser, options)
        } catch (e: ActivityNotFoundException) {
            CrashReporter.showFallbackDialog(context)
        }
    }

    /**
     * Only -1 counts as invalid; every other value, other negatives included, is returned
     * unchanged.
     */
    fun requireValidSerial(serial: Long): Long {
        if (serial == -1L) {
            throw EntityException("serial number invalid")
        }

        return serial
    }

    @JvmStatic
    fun getVersionCode(packageManager: PackageManager, pkg: String): Long {
        try {
            val packageInfo = packageManager.getPackageInfo(pkg, 0)
            return PackageInfoCompat.getLongVersionCode(packageInfo)
        } catch (e: PackageManager.NameNotFoundException) {
            return 0
        }
    }

    /**
     * Derives both the source bounds and the transition options from view; with a null view the
     * bounds are null.
     */
    fun startActivityWithBounds(context: Context, url: String, view: View?) {
        startActivityWithBounds(
            context,
            url,
            view?.let { getViewBounds(it) },
            getViewTransitionOptions(view)
        )
    }

    /**
     * Wraps url in an ACTION_VIEW intent and hands it to the Intent overload.
     */
    fun startActivityWithBounds(
        context: Context,
        url: String,
        sourceBounds: Rect? = null,
        options: Bundle? = getSlideInOptions(context)
    ) {
        startActivityWithBounds(context, Intent(Intent.ACTION_VIEW, Uri.parse(url)), sourceBounds, options)
    }

    fun startActivityWithBounds(
        context: Context,
        intent: Intent,
        sourceBounds: Rect? = null,
        options: Bundle? = getSlideInOptions(context)
    ) {
        try {
            // Source bounds are set on the intent before it is started, so the started activity
            // can read where the launch came from; null clears them.
            intent.setSourceBounds(sourceBounds)
            intent.prepareIntent()
            context.startActivity(intent, options)
        } catch (exception: ActivityNotFoundException) {
            CrashReporter.showFallbackToast(context)
        }
    }

    /**
     * Returns quietly on devices without a vibrator. API 29+ plays the predefined click effect;
     * API 26 to 28 plays a waveform with -1 meaning no repeat, whose timings alternate off and on
     * (0 off, 10 on, 20 off, 30 on); older versions vibrate for 30 ms.
     */
    fun vibrate(context: Context) {
        val vibrator = context.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
        if (!vibrator.hasVibrator()) {
            return
        }

        if (isApi29OrLater) {
            vibrator.vibrate(VibrationEffect.createPredefined(VibrationEffect.EFFECT_CLICK))
        } else if (isApi26OrLater) {
            vibrator.vibrate(VibrationEffect.createWaveform(longArrayOf(0, 10, 20, 30), -1))
        } else {
            vibrator.vibrate(30)
        }
    }

    fun restartApp(context: Context) {
        val am = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager?
        if (am != null) {
            // FLAG_CANCEL_CURRENT replaces any earlier pending intent with this request code, so
            // only the latest restart alarm stays scheduled.
            val mPendingIntentId = 15476
            val mPendingIntent = PendingIntent.getActivity(
                context,
                mPendingIntentId,
                Intent(context, HomeActivity::class.java),
                PendingIntent.FLAG_CANCEL_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )

            // The alarm fires 100 ms of wall-clock time later and relaunches HomeActivity after
            // the process is ended by the exit call that follows.
            am.set(AlarmManager.RTC, System.currentTimeMillis() + 100, mPendingIntent)
            System.exit(0)
        } else {
            CrashReporter.showFallbackDialog(context)
        }
    }

    @JvmStatic
    fun openHomeSettings(component: LauncherComponent) {
        val context = component.appContext
        if (isEmui) {
            try {
                val settings = Intent(Settings.ACTION_HOME_SETTINGS)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                context.startActivity(settings)
            } catch (e: Exception) {
                CrashReporter.report(e)
                launchHomeWithFakeActivity(context)
            }
        } else {
            launchHomeWithFakeActivity(context)
        }
    }

    /**
     * Enables FakeActivity, fires an ACTION_MAIN / CATEGORY_HOME intent, then puts FakeActivity
     * back to its manifest default state. DONT_KILL_APP keeps this process alive through both
     * component changes.
     */
    private fun launchHomeWithFakeActivity(context: Context) {
        try {
            val pm = context.packageManager
            val fakeActivity = ComponentName(context, FakeActivity::class.java)
            pm.setComponentEnabledSetting(
                fakeActivity, PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                PackageManager.DONT_KILL_APP
            )
            try {
                context.startActivity(
                    Intent(Intent.ACTION_MAIN)
                        .addCategory(Intent.CATEGORY_HOME)
                        .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            } finally {
                // Also runs when startActivity throws, so FakeActivity never stays enabled.
                pm.setComponentEnabledSetting(
                    fakeActivity, PackageManager.COMPONENT_ENABLED_STATE_DEFAULT,
                    PackageManager.DONT_KILL_APP
                )
            }
        } catch (e: ActivityNotFoundException) {
            // A missing activity only shows the dialog; any other exception also gets reported.
            CrashReporter.showFallbackDialog(context)
        } catch (e: Exception) {
            CrashReporter.showFallbackDialog(context)
            CrashReporter.report(e)
        }
    }

    /**
     * A Huawei device counts as EMUI when the property has a value, and also when reading it
     * failed (null). An empty property, which getSystemProperty returns for an unset key, gives
     * false.
     */
    val isEmui: Boolean
        get() {
            if (!isHuawei) return false

            val version = getSystemProperty("ro.build.version.emui")
            return version == null || version.isNotEmpty()
        }

    /**
     * Reads a hidden SystemProperties value through reflection. A null or empty result becomes "",
     * while a reflection failure is reported and gives null, which lets callers tell "unset" apart
     * from "could not read".
     */
    private fun getSystemProperty(propName: String): String? {
        var line: String?
        try {
            val systemProperties = Class.forName("android.os.SystemProperties")
            line = systemProperties.getDeclaredMethod("get", String::class.java)
                .invoke(null, propName) as String?
            if (line == null || line.isEmpty()) {
                line = ""
            }
        } catch (e: Exception) {
            CrashReporter.report(e)
            line = null
        }

        return line
    }

    fun isPackageInstalled(context: Context, packageName: String): Boolean {
        val packageManager = context.packageManager
        // Scans the whole list returned by getInstalledApplications for an exact package name
        // match.
        return packageManager.getInstalledApplications(0).any {
            it.packageName == packageName
        }
    }

    @SuppressLint("PrivateApi", "WrongConstant")
    fun expandNotificationsPanel(context: Context) {
        try {
            Class.forName("android.app.StatusBarManager")
                .getMethod("expandNotificationsPanel")
                .invoke(context.getSystemService("statusbar"))
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    @JvmStatic
    fun tint(color: Int, view: View) {
        // API 22+ sets a background tint list; older versions put a MULTIPLY color filter on the
        // background drawable itself.
        if (isApi22OrLater) {
            view.backgroundTintList = ColorStateList.valueOf(color)
        } else {
            view.background.setColorFilter(color, PorterDuff.Mode.MULTIPLY)
        }
    }

    /**
     * Disabling and then enabling the listener component makes the system drop and re-create its
     * binding; on API 24+ a rebind is also requested directly. Any exception is reported, not
     * thrown.
     */
    fun rebindNotificationListener(context: Context) {
        try {
            val pm = context.packageManager
            val component = NotificationListener.componentName(context)
            pm.setComponentEnabledSetting(
                component,
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                PackageManager.DONT_KILL_APP
            )
            pm.setComponentEnabledSetting(
                component,
                PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                PackageManager.DONT_KILL_APP
            )

            if (isApi24OrLater) {
                NotificationListenerService.requestRebind(component)
            }
        } catch (ex: java.lang.Exception) {
            CrashReporter.report(ex)
        }
    }

    @JvmStatic
    fun applyTintList(color: Int, view: View) {
        ViewCompat.setBackgroundTintList(view, ColorStateList.valueOf(color))
    }

    /**
     * coerceIn throws IllegalArgumentException when min is greater than max.
     */
    fun clamp(value: Int, min: Int, max: Int): Int = value.coerceIn(min, max)

    fun setBackgroundStroke(view: View, width: Int, color: Int) {
        // The cast throws ClassCastException unless the view's background is a GradientDrawable.
        val drawable = view.background as GradientDrawable
        drawable.setStroke(width, color)
    }

    /**
     * Opens the home screen with the fade out animation.
     */
    fun openHomeScreen(context: Context) {
        // setPackage limits the HOME intent to this app's own home activity, so no other launcher
        // or chooser is shown.
        val intent = Intent(Intent.ACTION_MAIN)
            .addCategory(Intent.CATEGORY_HOME)
            .setPackage(context.packageName)
            .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        val options = ActivityOptions
            .makeCustomAnimation(context, 0, android.R.anim.fade_out).toBundle()
        context.startActivity(intent, options)
    }
}
