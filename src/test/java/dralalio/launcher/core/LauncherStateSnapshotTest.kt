package dralalio.launcher.core

import android.app.Application
import dralalio.launcher.savesystem.sql.SqlRecord
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import unnamed.DataBaseProvider
import unnamed.IconEntry
import unnamed.PendingRecord
import kotlin.concurrent.thread

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class LauncherStateSnapshotTest {

    @Test
    fun snapshotTakesNewestIconVersionAndOnlyPendingRecordsWithStatusZero() {
        val context = RuntimeEnvironment.getApplication()
        var failure: Throwable? = null
        // Room refuses queries on the main thread, which is the test's thread here.
        thread {
            try {
                val db = DataBaseProvider.getInstance(context)
                assertSame(db, DataBaseProvider.getInstance(context))
                db.iconDao().insert(
                    IconEntry(0, "a.pkg", "a.pkg.Main", 0, "A", 0, 1000, null, 0, 0, 24),
                    IconEntry(0, "b.pkg", "b.pkg.Main", 0, "B", 0x40, 2000, byteArrayOf(1), 3, 1, 25)
                )
                db.pendingDao().insertAll(listOf(
                    PendingRecord(0, 4, SqlRecord(1, 0), 0),
                    PendingRecord(0, 4, SqlRecord(2, 0), 1),
                    PendingRecord(5, 9, SqlRecord(3, 1), 0)
                ))

                val snapshot = LauncherStateSnapshot(db)

                assertEquals(25, snapshot.version)
                assertEquals(listOf("a.pkg", "b.pkg"), snapshot.iconEntries.map { it.packageName }.sorted())
                assertTrue(snapshot.iconEntries.all { it.id != 0 })
                assertTrue(snapshot.iconEntries.single { it.packageName == "b.pkg" }.isPending)
                assertTrue(snapshot.appEntries.isEmpty())
                assertTrue(snapshot.widgetEntries.isEmpty())
                assertEquals(listOf(SqlRecord(1, 0), SqlRecord(3, 1)), snapshot.shortcutEntries.map { it.record })
            } catch (t: Throwable) {
                failure = t
            }
        }.join()
        failure?.let { throw it }
    }
}
