/*
 * Indexes a fixed set of certificates by subject name so that a certificate's issuer can be found.
 * Candidates whose subject equals the issuer name are tried in insertion order, and the first
 * whose public key verifies the signature is returned.
 */
package unnamed

import java.security.cert.X509Certificate
import java.util.LinkedHashMap
import java.util.LinkedHashSet
import javax.security.auth.x500.X500Principal
import okhttp3.internal.tls.TrustRootIndex

class CertificateIssuerIndex(vararg certificates: X509Certificate) : TrustRootIndex {
    private val certsByIssuer: Map<X500Principal, Set<X509Certificate>>

    init {
        val map = LinkedHashMap<X500Principal, MutableSet<X509Certificate>>()
        for (cert in certificates) {
            val subject = cert.subjectX500Principal
            map.getOrPut(subject) { LinkedHashSet() }.add(cert)
        }
        certsByIssuer = map
    }

    override fun findByIssuerAndSignature(subjectCert: X509Certificate): X509Certificate? {
        val possibleIssuer: Set<X509Certificate>? = certsByIssuer[subjectCert.issuerX500Principal]
        // Any exception from verify, such as a bad signature or an unsupported key, only rejects
        // that candidate. Null results when no candidate verifies or none has the name.
        return possibleIssuer?.firstOrNull { possibleIssuerCert ->
            try {
                subjectCert.verify(possibleIssuerCert.publicKey)
                true
            } catch (ex: Exception) {
                false
            }
        }
    }

    override fun equals(other: Any?): Boolean =
            (other === this) || ((other is CertificateIssuerIndex) && (other.certsByIssuer == certsByIssuer))

    override fun hashCode(): Int = certsByIssuer.hashCode()
}
