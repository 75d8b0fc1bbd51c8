/*
 * Checks MessagingMessage.fromParcelableArray on three bundles that use the keys text, time and
 * sender_person. A bundle without a time is dropped and the order of the rest is kept. The sender
 * name comes from the Person when one is present and is null otherwise.
 */
package dralalio.launcher.notification

import android.app.Application
import android.app.Person
import android.os.Bundle
import android.os.Parcelable
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class MessagingMessageTest {

    @Test
    fun messagesBundlesParseWithSenderAndSkipIncompleteOnes() {
        val first = Bundle().apply {
            putCharSequence("text", "See you at 8")
            putLong("time", 1000L)
            putParcelable("sender_person", Person.Builder().setName("Ann").build())
        }
        // Has text but no time, so it is expected to be skipped.
        val noTime = Bundle().apply { putCharSequence("text", "lost") }
        // Has no sender_person, so its getSenderName must return null.
        val second = Bundle().apply {
            putCharSequence("text", "ok")
            putLong("time", 2000L)
        }

        val messages = MessagingMessage.fromParcelableArray(arrayOf<Parcelable>(first, noTime, second))

        // The result keeps the input order, minus the incomplete bundle.
        assertEquals(listOf("See you at 8", "ok"), messages.map { it.text.toString() })
        assertEquals("Ann", messages[0].getSenderName().toString())
        assertEquals(null, messages[1].getSenderName())
    }
}
