/*
 * Checks that the app's DataBase purchase DAO keeps one row per purchase token. A second insert
 * with the same token replaces the first, and the DAO's queries then report only the second
 * entry's values.
 */
package unnamed

import android.app.Application
import androidx.room.Room
import dralalio.launcher.savesystem.sql.DataBase
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import kotlin.concurrent.thread

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class PurchaseDaoImplTest {

    @Test
    fun purchaseInsertedTwiceWithSameTokenKeepsOneRow() {
        // An assertion error thrown on the worker thread would not fail the test by itself, so it
        // is kept here and rethrown after join.
        var failure: Throwable? = null
        // Room refuses queries on the main thread, which is the test's thread here.
        thread {
            try {
                val db = Room.inMemoryDatabaseBuilder(RuntimeEnvironment.getApplication(), DataBase::class.java).build()
                val dao = db.purchaseDao()
                dao.insertAll(listOf(AppEntry("token", "sku.monthly", 10, "order-1", null, 1)))
                dao.insertAll(listOf(AppEntry("token", "sku.yearly", 20, "order-2", "jwt", 1)))

                val rows = dao.getAll()
                assertEquals(1, rows.size)
                assertEquals("sku.yearly", rows[0].sku)
                assertEquals(listOf("jwt"), dao.getActiveJwts())
                // The third constructor argument is what getEarliestPurchaseTime reports; 20
                // rather than 10 shows the first row is gone.
                assertEquals(20L, dao.getEarliestPurchaseTime())
                db.shutdown()
            } catch (t: Throwable) {
                failure = t
            }
        }.join()
        failure?.let { throw it }
    }
}
