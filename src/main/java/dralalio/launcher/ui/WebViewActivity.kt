/*
 * Shows one of five built-in HTML texts in a WebView. onCreate reads an int extra, maps it to a
 * pair of title and text string resources, sets the title and loads the text. A missing or unknown
 * type is reported and the activity finishes with no content. Any exception while building the
 * WebView is reported and ends the activity in the same way. The Up button in the action bar acts
 * as Back.
 */
package dralalio.launcher.ui

import android.os.Bundle
import android.view.MenuItem
import android.webkit.WebView
import androidx.appcompat.app.AppCompatActivity
import dralalio.launcher.R
import dralalio.launcher.util.SwitchCaseException
import unnamed.CrashReporter

class WebViewActivity : AppCompatActivity() {

    companion object {
        /**
         * Callers put one of the WEB_VIEW_TYPE_* values (1 to 5) under this key.
         */
        const val INTENT_EXTRA_WEB_VIEW_TYPE =
            "dralalio.launcher.INTENT_EXTRA_WEB_VIEW_TYPE"
        const val WEB_VIEW_TYPE_PRIVACY_POLICY = 1
        const val WEB_VIEW_TYPE_TERMS_OF_SERVICE = 2
        const val WEB_VIEW_TYPE_FREQUENTLY_ASKED_QUESTIONS = 3
        const val WEB_VIEW_TYPE_TIPS = 4
        const val WEB_VIEW_TYPE_OPEN_SOURCE_LICENSES = 5
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        // The default -1 marks a missing extra and falls to the else branch, as does any value
        // outside 1 to 5.
        val type = intent.getIntExtra(INTENT_EXTRA_WEB_VIEW_TYPE, -1)

        val titleResId: Int
        val textResId: Int
        when (type) {
            WEB_VIEW_TYPE_PRIVACY_POLICY -> {
                titleResId = R.string.terms_privacy_policy
                textResId = R.string.privacy_policy_text
            }
            WEB_VIEW_TYPE_TERMS_OF_SERVICE -> {
                titleResId = R.string.terms_terms_of_service
                textResId = R.string.terms_of_service_text
            }
            WEB_VIEW_TYPE_FREQUENTLY_ASKED_QUESTIONS -> {
                titleResId = R.string.pref_faq
                textResId = R.string.faq_text
            }
            WEB_VIEW_TYPE_TIPS -> {
                titleResId = R.string.pref_tips
                textResId = R.string.tips_text
            }
            WEB_VIEW_TYPE_OPEN_SOURCE_LICENSES -> {
                titleResId = R.string.pref_licenses
                textResId = R.string.licenses_text
            }
            else -> {
                CrashReporter.report(SwitchCaseException(type))
                finish()
                // Returning skips the title and WebView setup, which need both resource ids to be
                // assigned.
                return
            }
        }

        title = getString(titleResId)
        try {
            val view = WebView(applicationContext)
            // The string resource is passed as HTML markup in UTF-8, with null base and history
            // URLs.
            view.loadDataWithBaseURL(null, getString(textResId), "text/html", "utf-8", null)
            setContentView(view)
        } catch (e: Exception) {
            CrashReporter.reportError(this)
            CrashReporter.report(e)
            finish()
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId
        if (id == android.R.id.home) {
            onBackPressed()
        }
        // The super result is returned even for Up, after onBackPressed has already run.
        return super.onOptionsItemSelected(item)
    }
}
