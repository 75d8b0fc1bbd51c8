package unnamed

/**
 * The keys a purchase is exchanged under at the licence server.
 */
object PurchaseKeys {

    /**
     * PurchaseModel builds one from the purchase's SKU.
     */
    class Key(private val value: String) {
        fun value(): String = value
    }
}
