/*
 * Describes one way to reach an okhttp3 Address: the address, the proxy picked for it and the
 * resolved socket address, compared by value over all three.
 */
package unnamed

import java.net.InetSocketAddress
import java.net.Proxy
import okhttp3.Address

class Route(
    val address: Address,
    val proxy: Proxy,
    val socketAddress: InetSocketAddress
) {
    fun usesHttpProxy(): Boolean {
        // True only when the Address sets its own proxy and that proxy is an HTTP one.
        return address.proxy != null && proxy.type() == Proxy.Type.HTTP
    }

    override fun equals(other: Any?): Boolean {
        return if (other !is Route) {
            false
        } else {
            other.address == address && other.proxy == proxy && other.socketAddress == socketAddress
        }
    }

    override fun hashCode(): Int {
        var result = 17
        result = 31 * result + address.hashCode()
        result = 31 * result + proxy.hashCode()
        return 31 * result + socketAddress.hashCode()
    }

    override fun toString(): String {
        // Only the socket address is printed, so routes that differ in address or proxy can look
        // the same.
        return "Route{$socketAddress}"
    }
}
