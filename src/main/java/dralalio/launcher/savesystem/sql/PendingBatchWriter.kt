package dralalio.launcher.savesystem.sql

import androidx.room.RoomSQLiteQuery
import unnamed.PendingRecord
import unnamed.SaveBatchWriter

/** The `pending` table as the writer of record windows (the feeds' slots). */
fun DataBase.feedDao(): SaveBatchWriter = PendingBatchWriter(this)

/**
 * [SaveBatchWriter] over the `pending` table: a window is the rows with its range_min and range_max,
 * ordered by the position stored in `status`.
 */
class PendingBatchWriter(private val db: DataBase) : SaveBatchWriter() {

    override fun insert(value: PendingRecord) = db.pendingDao().insert(value)

    override fun insertAll(value: List<PendingRecord>) = db.pendingDao().insertAll(value)

    // Each call commits in its own transaction.
    private fun exec(sql: String, vararg args: Long) {
        db.write {
            val stmt = db.compileStatement(sql)
            args.forEachIndexed { i, a -> stmt.bindLong(i + 1, a) }
            stmt.executeUpdateDelete()
        }
    }

    override fun clearRange(start: Int, end: Int) {
        // Matches both bounds exactly, so a row stored under (0, 10) survives clearRange(0, 20).
        exec("DELETE FROM `pending` WHERE `range_min` = ? AND `range_max` = ?", start.toLong(), end.toLong())
    }

    /** Each write above is committed at once, so nothing waits here. */
    override fun flush() {}

    override fun deleteIds(ids: List<Int>, start: Int) {
        // One transaction per id, so a failure partway leaves the earlier deletions committed.
        for (id in ids) {
            exec("DELETE FROM `pending` WHERE `record_id` = ? AND `range_min` = ?", id.toLong(), start.toLong())
        }
    }

    override fun fetchRecords(start: Int, end: Int): List<SqlRecord> =
        rows("SELECT * FROM `pending` WHERE `range_min` = ? AND `range_max` = ? ORDER BY `status`", start, end).map { it.record }

    // Filters on range_min alone, so windows that share a start but have different ends come back
    // together.
    override fun queryRange(start: Int): Array<PendingRecord> =
        rows("SELECT * FROM `pending` WHERE `range_min` = ? ORDER BY `status`", start)

    private fun rows(sql: String, vararg args: Int): Array<PendingRecord> {
        val statement = RoomSQLiteQuery.acquire(sql, args.size)
        args.forEachIndexed { i, a -> statement.bindLong(i + 1, a.toLong()) }
        return db.read(statement, ::readPendingRecords)
    }
}
