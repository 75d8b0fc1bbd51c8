package unnamed

import dralalio.launcher.savesystem.sql.SqlRecord

/**
 * One row of the `pending` table: a record queued for the window rangeMin..rangeMax.
 */
class PendingRecord(
    val rangeMin: Int,
    val rangeMax: Int,
    val record: SqlRecord,
    val status: Int
)
