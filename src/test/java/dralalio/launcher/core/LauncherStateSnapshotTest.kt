/*
 * Fills the Room database from DataBaseProvider with three tile records and three pending records,
 * builds a LauncherStateSnapshot from it, and checks what the snapshot selects. All database work
 * runs on a worker thread. Any failure there is stored and rethrown after join, because an
 * exception thrown in the spawned thread alone would not fail the test.
 */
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
import dralalio.launcher.savesystem.sql.itemDao
import unnamed.StorageRecord
import unnamed.PendingRecord
import kotlin.concurrent.thread

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class LauncherStateSnapshotTest {

    /**
     * Varies only package, class, flags, version and update time; every other field is zero, and
     * label and tag are both set to the same text.
     */
    private fun app(pkg: String?, cls: String?, flags: Int, version: Long, updated: Long) =
        StorageRecord(0, pkg, cls, 0, flags, 0, version, 0, updated, 0, 0, 0, 0, 0).apply { label = "x"; tag = "x" }

    @Test
    fun snapshotTakesNewestIconVersionAndOnlyPendingRecordsWithStatusZero() {
        val context = RuntimeEnvironment.getApplication()
        var failure: Throwable? = null
        // Room refuses queries on the main thread, which is the test's thread here.
        thread {
            try {
                val db = DataBaseProvider.getInstance(context)
                // getInstance must return the same database object on repeated calls.
                assertSame(db, DataBaseProvider.getInstance(context))
                // Two app records and a package entry (no class), which is no app.
                db.itemDao().insertTiles(listOf(
                    app("a.pkg", "a.pkg.Main", flags = 0, version = 24, updated = 1000),
                    app("b.pkg", "b.pkg.Main", flags = 0x40, version = 25, updated = 2000),
                    app(null, null, flags = 0, version = 26, updated = 3000)
                ))
                // Of the three pending records, only the second has 1 as its last field; the
                // snapshot is expected to keep the first and third.
                db.pendingDao().insertAll(listOf(
                    PendingRecord(0, 4, SqlRecord(1, 0), 0),
                    PendingRecord(0, 4, SqlRecord(2, 0), 1),
                    PendingRecord(5, 9, SqlRecord(3, 1), 0)
                ))

                val snapshot = LauncherStateSnapshot(db)

                // The version is 25, taken from b.pkg; the 26 of the classless package entry is
                // not counted.
                assertEquals(25, snapshot.version)
                assertEquals(listOf("a.pkg", "b.pkg"), snapshot.iconEntries.map { it.packageName }.sorted())
                // Icon entries must carry the ids Room assigned on insert, not the 0 passed in.
                assertTrue(snapshot.iconEntries.all { it.id != 0 })
                // Of the two app records, only b.pkg differs in flags (0x40), and only its icon
                // entry must be pending.
                assertTrue(snapshot.iconEntries.single { it.packageName == "b.pkg" }.isPending)
                // appEntries holds all three inserted tiles, including the package entry without a
                // class.
                assertEquals(3, snapshot.appEntries.size)
                assertTrue(snapshot.widgetEntries.isEmpty())
                // The first two fields of a pending record do not affect selection: records 1 and
                // 3 are kept and record 2 is dropped.
                assertEquals(listOf(SqlRecord(1, 0), SqlRecord(3, 1)), snapshot.shortcutEntries.map { it.record })
            } catch (t: Throwable) {
                failure = t
            }
        }.join()
        // Rethrows the captured failure on the test thread so that JUnit reports it.
        failure?.let { throw it }
    }
}
