package unnamed

import com.android.billingclient.api.RANwKaJzpH5ryVWcyKhpbA7fHTh

/**
 * Two purchases match only when they are equal under their own equals; no field is compared
 * separately.
 */
internal object PurchaseMatcher : (RANwKaJzpH5ryVWcyKhpbA7fHTh, RANwKaJzpH5ryVWcyKhpbA7fHTh) -> Boolean {

    override operator fun invoke(fromFlow: RANwKaJzpH5ryVWcyKhpbA7fHTh, fromHistory: RANwKaJzpH5ryVWcyKhpbA7fHTh): Boolean {
        return fromFlow == fromHistory
    }

}
