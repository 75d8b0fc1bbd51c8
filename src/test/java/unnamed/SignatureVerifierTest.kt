/*
 * Checks SignatureVerifier with a fresh RSA key pair: data signed with SHA512withRSA verifies
 * against the matching public key, and changed data does not. It then expects createKeyInfo to
 * throw IOException when asked for the app's key.
 */
package unnamed

import android.app.Application
import android.preference.PreferenceManager
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import java.io.IOException
import java.security.KeyPairGenerator
import java.security.Signature

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class SignatureVerifierTest {

    @Test
    fun onlyTheSignersDataVerifiesAndNoEmbeddedKeyIsAccepted() {
        // A 2048-bit key pair is generated on each run, so the test needs no fixed key.
        val keys = KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.generateKeyPair()
        val data = "licence".toByteArray()
        val signature = Signature.getInstance("SHA512withRSA").run {
            initSign(keys.private)
            update(data)
            sign()
        }

        assertTrue(SignatureVerifier.verifySignature(keys.public, data, signature))
        assertFalse(SignatureVerifier.verifySignature(keys.public, "licence!".toByteArray(), signature))

        val context = RuntimeEnvironment.getApplication()
        try {
            @Suppress("DEPRECATION")
            SignatureVerifier.createKeyInfo(context, PreferenceManager.getDefaultSharedPreferences(context))
            // fail() throws AssertionError, which the IOException catch does not handle, so a
            // parsed key fails the test.
            fail("a key was parsed")
        } catch (e: IOException) {
            // the licence key is not in the sources, so nothing can be verified against it
        }
    }
}
