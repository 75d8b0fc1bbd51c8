package unnamed

/**
 * Stand-in for the embedded licence public key, which is not part of these sources: it holds no
 * key, so parsing it fails and no signature can be verified.
 */
object PublicKeyProvider {

    /** The public key, Base64 of its X.509 encoding; empty here. */
    fun binaryPublicKey(): String = ""
}
