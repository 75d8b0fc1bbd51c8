/*
 * Starts WebViewActivity with a type extra and checks how it handles the type. The privacy policy
 * type sets the title and loads an HTML page as data, which is read back through the WebView's
 * shadow. An unknown type makes the activity finish during setup.
 */
package dralalio.launcher.ui

import android.app.Application
import android.content.Intent
import android.webkit.WebView
import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class WebViewActivityTest {

    private fun start(type: Int): WebViewActivity {
        val intent = Intent(RuntimeEnvironment.getApplication(), WebViewActivity::class.java)
            .putExtra(WebViewActivity.INTENT_EXTRA_WEB_VIEW_TYPE, type)
        // setup() runs create, start and resume, so any finish() in those steps has already
        // happened when the activity is returned.
        return Robolectric.buildActivity(WebViewActivity::class.java, intent).setup().get()
    }

    @Test
    fun privacyPolicyTypeShowsItsPage() {
        val activity = start(WebViewActivity.WEB_VIEW_TYPE_PRIVACY_POLICY)

        assertEquals("Privacy policy", activity.title)
        // The WebView is expected to be the direct content view, the first child of
        // android.R.id.content.
        val webView = activity.findViewById<android.view.ViewGroup>(android.R.id.content)!!
            .getChildAt(0) as WebView
        val page = shadowOf(webView).lastLoadDataWithBaseURL
        assertEquals("text/html", page.mimeType)
        assertTrue(page.data.startsWith("<html>"))
        assertTrue(page.data.contains("Privacy policy"))
    }

    @Test
    fun unknownTypeFinishesTheActivity() {
        // 42 matches no type constant on WebViewActivity.
        val activity = start(42)

        assertTrue(activity.isFinishing)
    }
}
