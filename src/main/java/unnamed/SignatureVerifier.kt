package unnamed

import android.annotation.SuppressLint
import android.content.Context
import android.content.SharedPreferences
import android.provider.Settings
import android.util.Base64
import dralalio.launcher.util.SIException
import java.io.IOException
import java.security.InvalidKeyException
import java.security.KeyFactory
import java.security.NoSuchAlgorithmException
import java.security.PublicKey
import java.security.Signature
import java.security.SignatureException
import java.security.spec.InvalidKeySpecException
import java.security.spec.X509EncodedKeySpec
import java.util.UUID

object SignatureVerifier {

    /**
     * Returns a device ID that can be used to verify the signature. The ID is different for each
     * device and is different if the app is re-installed.
     *
     * @return The ID.
     */
    @SuppressLint("HardwareIds")
    fun getOrCreateDeviceId(context: Context, preferences: SharedPreferences): String {
        // The random UUID is stored once, so the ID survives restarts but changes when the stored
        // preferences are cleared or the app is reinstalled.
        var id = preferences.getString("dralalio.launcher.key.srk3hJ8LmM", null) ?: run {
            UUID.randomUUID().toString().also { newId ->
                preferences.edit().putString("dralalio.launcher.key.srk3hJ8LmM", newId).apply()
            }
        }
        // ANDROID_ID is appended on every call and never stored; a null value appends the text
        // "null".
        id += Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
        return id
    }

    class KeyAndDeviceId(val publicKey: PublicKey, val deviceId: String)

    /**
     * Returns a [KeyAndDeviceId] object that contains a public key and a device ID that are needed
     * for verifying the signature. The device ID is different for each device and is different if
     * the app is re-installed.
     *
     * @param context The context.
     * @return The [KeyAndDeviceId] object.
     */
    fun createKeyInfo(context: Context, preferences: SharedPreferences): KeyAndDeviceId {
        val publicKey = parsePublicKey(PublicKeyProvider.binaryPublicKey().toString())
        return KeyAndDeviceId(publicKey, getOrCreateDeviceId(context, preferences))
    }

    /**
     * Parses the public key from a base64 encoded string.
     *
     * @param base64EncodedPublicKey The public key string.
     * @return The public key.
     */
    private fun parsePublicKey(base64EncodedPublicKey: String): PublicKey {
        try {
            // Malformed base64 makes Base64.decode throw IllegalArgumentException, which is not
            // caught here.
            val decodedPublicKey =
                Base64.decode(base64EncodedPublicKey, Base64.DEFAULT)
            val keyFactory =
                KeyFactory.getInstance("RSA")
            // The bytes must be an X.509 SubjectPublicKeyInfo encoding; anything else raises
            // InvalidKeySpecException, rethrown as IOException.
            return keyFactory.generatePublic(X509EncodedKeySpec(decodedPublicKey))
        } catch (e: NoSuchAlgorithmException) {
            // RSA is a required algorithm on every Java platform, so its absence is treated as
            // unrecoverable.
            throw RuntimeException(e)
        } catch (e: InvalidKeySpecException) {
            throw IOException("Invalid key specification: $e")
        }
    }

    /**
     * Verifies a signature for the given data.
     *
     * @param publicKey The public key of the signer.
     * @param data The data of which the signature should be checked.
     * @param signature The signature.
     * @return `true` if the signature is valid, `false` otherwise.
     */
    @Throws(SIException::class)
    fun verifySignature(publicKey: PublicKey, data: ByteArray, signature: ByteArray): Boolean {
        try {
            val signatureGenerator = Signature.getInstance("SHA512withRSA")
            signatureGenerator.initVerify(publicKey)
            signatureGenerator.update(data)
            // A signature that does not match returns false; only an unusable key or malformed
            // signature bytes throw.
            return signatureGenerator.verify(signature)
        } catch (e: NoSuchAlgorithmException) {
            throw RuntimeException(e)
        } catch (e: InvalidKeyException) {
            throw SIException("Invalid key specification.")
        } catch (e: SignatureException) {
            throw SIException("Signature exception.")
        }
    }
}
