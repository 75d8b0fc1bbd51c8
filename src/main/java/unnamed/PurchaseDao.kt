/*
 * Declares the storage calls for purchase rows keyed by purchase token: bulk insert and delete of
 * AppEntry rows, and updates of single columns by token. It also declares reads of all rows as
 * LiveData or an array, of the active jwts, the order ids and one token's jwt, and of the earliest
 * purchase time.
 */
package unnamed

import androidx.lifecycle.LiveData

/**
 * The `Purchase` table, one row per purchase_token; PurchaseDaoImpl holds the SQL.
 */
abstract class PurchaseDao {
    abstract fun insertAll(appEntries: List<AppEntry>)

    abstract fun deleteAll(appEntries: List<AppEntry>)

    abstract fun updateSku(purchaseToken: String?, sku: String?)

    abstract fun updateOrderId(purchaseToken: String?, orderId: String?)

    abstract fun updateJwt(purchaseToken: String?, jwt: String?)

    abstract fun updatePurchaseTime(purchaseToken: String?, purchaseTime: Long)

    abstract fun updateFlags(purchaseToken: String?, flags: Int)

    abstract fun observeAll(): LiveData<List<AppEntry>>

    abstract fun getAll(): Array<AppEntry>

    abstract fun getActiveJwts(): List<String>

    abstract fun getOrderIds(): List<String>

    abstract fun getJwt(purchaseToken: String?): String?

    abstract fun getEarliestPurchaseTime(): Long?
}
