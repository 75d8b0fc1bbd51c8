package dralalio.launcher.ui

import android.app.Activity
import android.os.Bundle

/**
 * A second HOME activity, disabled in the manifest. Enabled only for a moment, it makes the system
 * show its home-app chooser (KotlinUtil.openHomeSettings); it has nothing to show itself.
 */
class FakeActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Finishing at once means starting it shows nothing; it exists only as a HOME entry.
        finish()
    }
}
