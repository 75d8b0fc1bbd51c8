/*
 * Stores and reads app records in the `items` table with hand-written SQL. Three statement
 * adapters, for insert-or-replace, update by id and delete by id, share one binder, bindRecord.
 * Three small helpers bind String and Number arguments in order and run row reads, single-value
 * counts and writes. Every read maps rows back through readRecords. A nullable label, data or tag
 * column is only assigned when it holds a value, and bindRecord writes an unset one back as NULL,
 * so a record can be saved again after it is read.
 */
package dralalio.launcher.savesystem.sql

import android.database.Cursor
import androidx.room.EntityDeletionOrUpdateAdapter
import androidx.room.EntityInsertionAdapter
import androidx.room.RoomDatabase
import androidx.room.RoomSQLiteQuery
import androidx.room.util.CursorUtil
import androidx.sqlite.db.SupportSQLiteStatement
import unnamed.IconEntry
import unnamed.ItemDao
import unnamed.ItemInfo
import unnamed.StorageRecord

/** The `items` table's records. */
fun DataBase.itemDao(): ItemDao = ItemDaoImpl(this)

/**
 * [ItemDao] over the `items` table (the stored app records, keyed by `identifiers`).
 */
class ItemDaoImpl(private val db: DataBase) : ItemDao() {
    // Because it uses INSERT OR REPLACE, a record whose identifiers already exist takes over that
    // row. nullif writes an identifiers value of 0 as NULL rather than 0.
    private val insertion = object : EntityInsertionAdapter<StorageRecord>(db) {
        override fun createQuery() =
            "INSERT OR REPLACE INTO `items` (`identifiers`,`title`,`description`,`created_at`,`count`,`limit`,`start_time`,`length`,`capacity`,`expiry`,`flags`,`version`,`priority`,`modified_at`,`label`,`data`,`tag`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

        override fun bind(stmt: SupportSQLiteStatement, value: StorageRecord) = bindRecord(stmt, value)
    }

    // UPDATE OR ABORT matches the row by the record's identifiers. Records with no matching row
    // change nothing.
    private val update = object : EntityDeletionOrUpdateAdapter<StorageRecord>(db) {
        override fun createQuery() =
            "UPDATE OR ABORT `items` SET `identifiers` = ?,`title` = ?,`description` = ?,`created_at` = ?,`count` = ?,`limit` = ?,`start_time` = ?,`length` = ?,`capacity` = ?,`expiry` = ?,`flags` = ?,`version` = ?,`priority` = ?,`modified_at` = ?,`label` = ?,`data` = ?,`tag` = ? WHERE `identifiers` = ?"

        override fun bind(stmt: SupportSQLiteStatement, value: StorageRecord) {
            bindRecord(stmt, value)
            // Placeholder 18 is the WHERE key. Position 1 sets `identifiers` again to the same
            // value, so the row keeps its key.
            stmt.bindLong(18, value.identifiers.toLong())
        }
    }

    // Deletes by identifiers alone. No other field of the record is compared.
    private val deletion = object : EntityDeletionOrUpdateAdapter<StorageRecord>(db) {
        override fun createQuery() = "DELETE FROM `items` WHERE `identifiers` = ?"

        override fun bind(stmt: SupportSQLiteStatement, value: StorageRecord) {
            stmt.bindLong(1, value.identifiers.toLong())
        }
    }

    // Positions 1 to 17 follow the column order of both the INSERT and UPDATE lists. Reordering a
    // column in either query means changing the matching position here.
    private fun bindRecord(stmt: SupportSQLiteStatement, value: StorageRecord) {
        stmt.bindLong(1, value.identifiers.toLong())
        value.title?.let { stmt.bindString(2, it) } ?: stmt.bindNull(2)
        value.description?.let { stmt.bindString(3, it) } ?: stmt.bindNull(3)
        stmt.bindLong(4, value.createdAt)
        stmt.bindLong(5, value.count.toLong())
        stmt.bindLong(6, value.limit.toLong())
        stmt.bindLong(7, value.startTime)
        stmt.bindLong(8, value.length)
        stmt.bindLong(9, value.capacity)
        stmt.bindLong(10, value.expiry)
        stmt.bindLong(11, value.flags.toLong())
        stmt.bindLong(12, value.version.toLong())
        stmt.bindLong(13, value.priority.toLong())
        stmt.bindLong(14, value.modifiedAt)
        // Unset lateinit fields are stored as NULL.
        runCatching { value.label }.getOrNull()?.let { stmt.bindString(15, it) } ?: stmt.bindNull(15)
        // Reading an unset lateinit property throws, so runCatching turns it into null and the
        // column gets NULL.
        runCatching { value.data }.getOrNull()?.let { stmt.bindBlob(16, it) } ?: stmt.bindNull(16)
        runCatching { value.tag }.getOrNull()?.let { stmt.bindString(17, it) } ?: stmt.bindNull(17)
    }

    // Binds each argument at its 1-based position: a String as text, a Number (Int or Long) as a
    // long. For example, query(sql, "x", 5L) binds "x" at 1 and 5 at 2.
    private fun query(sql: String, vararg args: Any): List<StorageRecord> {
        val statement = RoomSQLiteQuery.acquire(sql, args.size)
        args.forEachIndexed { i, a ->
            when (a) {
                is String -> statement.bindString(i + 1, a)
                is Number -> statement.bindLong(i + 1, a.toLong())
            }
        }
        return db.read(statement) { cursor -> readRecords(cursor) }
    }

    // Looks up each column index by name once, before the loop. getColumnIndexOrThrow throws when
    // a column is missing, so callers select every column with SELECT *.
    private fun readRecords(cursor: Cursor): List<StorageRecord> {
        val col = { name: String -> CursorUtil.getColumnIndexOrThrow(cursor, name) }
        val identifiers = col("identifiers"); val title = col("title"); val description = col("description")
        val createdAt = col("created_at"); val count = col("count"); val limit = col("limit")
        val startTime = col("start_time"); val length = col("length"); val capacity = col("capacity")
        val expiry = col("expiry"); val flags = col("flags"); val version = col("version")
        val priority = col("priority"); val modifiedAt = col("modified_at"); val label = col("label")
        val data = col("data"); val tag = col("tag")
        val result = ArrayList<StorageRecord>(cursor.count)
        while (cursor.moveToNext()) {
            val record = StorageRecord(
                cursor.getInt(identifiers), cursor.getString(title), cursor.getString(description),
                cursor.getLong(createdAt), cursor.getInt(count), cursor.getInt(limit),
                cursor.getLong(startTime), cursor.getLong(length), cursor.getLong(capacity),
                cursor.getLong(expiry), cursor.getInt(flags), cursor.getInt(version),
                cursor.getInt(priority), cursor.getLong(modifiedAt)
            )
            // A NULL column leaves the lateinit field unset. bindRecord then writes it back as
            // NULL.
            cursor.getString(label)?.let { record.label = it }
            cursor.getBlob(data)?.let { record.data = it }
            cursor.getString(tag)?.let { record.tag = it }
            result.add(record)
        }
        return result
    }

    // Returns null when the query gives no row or its first column is NULL. Otherwise it returns
    // that column as an Int.
    private fun count(sql: String, vararg args: Any): Int? {
        val statement = RoomSQLiteQuery.acquire(sql, args.size)
        args.forEachIndexed { i, a ->
            when (a) {
                is String -> statement.bindString(i + 1, a)
                is Number -> statement.bindLong(i + 1, a.toLong())
            }
        }
        return db.read(statement) { c -> if (c.moveToFirst() && !c.isNull(0)) c.getInt(0) else null }
    }

    // Same argument binding as query. The statement is compiled and run inside db.write.
    private fun exec(sql: String, vararg args: Any) = db.write {
        val stmt = db.compileStatement(sql)
        args.forEachIndexed { i, a ->
            when (a) {
                is String -> stmt.bindString(i + 1, a)
                is Number -> stmt.bindLong(i + 1, a.toLong())
            }
        }
        stmt.executeUpdateDelete()
    }

    // Takes the `count` value of each row matching tag and start_time. With no ORDER BY, the order
    // is the one SQLite returns.
    override fun getSlotCounts(tag: String, key: Long): IntArray =
        query("SELECT * FROM `items` WHERE `tag` = ? AND `start_time` = ?", tag, key)
            .map { it.count }.toIntArray()

    // The app rows as icon entries, read through db.iconDao() with the columns renamed.
    override val icons: Array<IconEntry> get() = db.iconDao().allIcons()

    override fun getRecord(id: Int): StorageRecord? =
        query("SELECT * FROM `items` WHERE `identifiers` = ?", id).firstOrNull()

    // Matches on tag, title and start_time, and returns the first row if several match.
    override fun getRecord(tag: String, key: String, time: Long): StorageRecord? =
        query("SELECT * FROM `items` WHERE `tag` = ? AND `title` = ? AND `start_time` = ?", tag, key, time).firstOrNull()

    override val allItems: Array<StorageRecord> get() = query("SELECT * FROM `items`").toTypedArray()

    override fun getRecords(id: Long): List<StorageRecord> =
        query("SELECT * FROM `items` WHERE `start_time` = ?", id)

    // SQLite evaluates & before !=, so a row matches when its flags share any bit with key. For
    // example, flags 0b0101 with key 0b0100 match, but with key 0b0010 they do not.
    override fun getIds(tag: Long, key: Int): List<Int>? =
        query("SELECT * FROM `items` WHERE `start_time` = ? AND `flags` & ? != 0", tag, key).map { it.identifiers }

    override fun clearItems() = exec("DELETE FROM `items`")

    // BETWEEN is inclusive. tag 10 and range 20 delete ids 10 through 20, both ends included.
    override fun clearItems(tag: Int, range: Int) =
        exec("DELETE FROM `items` WHERE `identifiers` BETWEEN ? AND ?", tag, range)

    override fun getRecords(tag: String, key: Long): List<StorageRecord>? =
        query("SELECT * FROM `items` WHERE `tag` = ? AND `start_time` = ?", tag, key)

    // Deletes the row with the record's identifiers.
    override fun clearItems(record: StorageRecord) = db.write { deletion.handle(record) }

    // Deletes one row per id, each with its own statement. An empty list deletes nothing.
    override fun submitTiles(items: List<Int>) = db.write {
        items.forEach { id -> exec("DELETE FROM `items` WHERE `identifiers` = ?", id) }
    }

    override fun submitTiles(items: IntArray) = submitTiles(items.toList())

    // Inserts all given records through the insert-or-replace adapter.
    override fun submitTiles(vararg records: StorageRecord) = db.write { insertion.insert(records) }

    /** The table holds records, not built items. */
    override fun getFlags(): Array<ItemInfo>? = null

    // Calls the private count helper, not this property, because the call has arguments in
    // parentheses.
    override val count: Int? get() = count("SELECT COUNT(*) FROM `items`")

    override fun getCount(tag: String, key: Long): Int? =
        count("SELECT COUNT(*) FROM `items` WHERE `tag` = ? AND `start_time` = ?", tag, key)

    override fun getCount(tag: String, key: String, time: Long): Int? =
        count("SELECT COUNT(*) FROM `items` WHERE `tag` = ? AND `title` = ? AND `start_time` = ?", tag, key, time)

    // A null record is ignored. Any other record is inserted or replaces the row with the same
    // identifiers.
    override fun saveItem(record: StorageRecord?) {
        if (record == null) return
        db.write { insertion.insert(record) }
    }

    // Updates each record's row by its identifiers in one adapter call.
    override fun updateTiles(list: List<StorageRecord>) = db.write { update.handleMultiple(list) }

    override fun insertTiles(list: List<StorageRecord>) = db.write { insertion.insert(list) }
}
