/*
 * Writes and reads rows of the `pending` table. Each row ties a record key (id and type) to a
 * window range (range_min, range_max) and a status value. Inserts go through one adapter inside
 * db.write, and a single insert takes the list path. readPendingRecords turns any cursor over this
 * table into PendingRecord objects, and the batch writer's queries use it as well.
 */
package dralalio.launcher.savesystem.sql

import android.database.Cursor
import androidx.room.EntityInsertionAdapter
import androidx.room.RoomDatabase
import androidx.room.RoomSQLiteQuery
import androidx.room.util.CursorUtil
import androidx.sqlite.db.SupportSQLiteStatement
import unnamed.PendingRecord

/**
 * The `pending` table: records queued for a window of the save system.
 */
class PendingDao(private val db: RoomDatabase) {
    /**
     * The record key is split across two columns, record_id and record_type. status is stored as
     * given.
     */
    private val insertion = object : EntityInsertionAdapter<PendingRecord>(db) {
        override fun createQuery() =
            "INSERT INTO `pending` (`range_min`,`range_max`,`record_id`,`record_type`,`status`) VALUES (?,?,?,?,?)"

        override fun bind(stmt: SupportSQLiteStatement, value: PendingRecord) {
            stmt.bindLong(1, value.rangeMin.toLong())
            stmt.bindLong(2, value.rangeMax.toLong())
            stmt.bindLong(3, value.record.id.toLong())
            stmt.bindLong(4, value.record.type.toLong())
            stmt.bindLong(5, value.status.toLong())
        }
    }

    fun insert(value: PendingRecord) {
        insertAll(listOf(value))
    }

    fun insertAll(value: List<PendingRecord>) = db.write { insertion.insert(value) }

    /**
     * Exact match on status. With no ORDER BY, rows come back in SQLite's order.
     */
    fun withStatus(status: Int): Array<PendingRecord> {
        val statement = RoomSQLiteQuery.acquire("SELECT * FROM `pending` WHERE `status` = ?", 1)
        statement.bindLong(1, status.toLong())
        return db.read(statement, ::readPendingRecords)
    }
}

/** The pending records of a query over the `pending` table, in cursor order. */
internal fun readPendingRecords(cursor: Cursor): Array<PendingRecord> {
    val rangeMin = CursorUtil.getColumnIndexOrThrow(cursor, "range_min")
    val rangeMax = CursorUtil.getColumnIndexOrThrow(cursor, "range_max")
    val recordId = CursorUtil.getColumnIndexOrThrow(cursor, "record_id")
    val recordType = CursorUtil.getColumnIndexOrThrow(cursor, "record_type")
    val state = CursorUtil.getColumnIndexOrThrow(cursor, "status")
    // The array is sized from cursor.count, and each slot advances the cursor by one row. So the
    // cursor must start before its first row, as a fresh query cursor does.
    return Array(cursor.count) {
        cursor.moveToNext()
        PendingRecord(
            cursor.getInt(rangeMin),
            cursor.getInt(rangeMax),
            SqlRecord(cursor.getInt(recordId), cursor.getInt(recordType)),
            cursor.getInt(state)
        )
    }
}

