package dralalio.launcher.ui

import android.content.Intent
import androidx.recyclerview.widget.RecyclerView
import dralalio.launcher.R
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class HomeActivityStartTest {

    @Test
    fun homeScreenOpensThroughTheBoot() {
        val intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)
        val activity = Robolectric.buildActivity(HomeActivity::class.java, intent).setup().get()
        ShadowLooper.idleMainLooper()
        assertNotNull(activity.findViewById<RecyclerView>(R.id.recycler_view))
    }
}
