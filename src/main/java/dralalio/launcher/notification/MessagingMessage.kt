/*
 * Holds one chat message taken from notification extras: its text, timestamp and optional sender.
 * fromParcelableArray walks the array and hands each Bundle entry to fromBundle. It keeps only the
 * messages that parse, so a bad entry is dropped without failing the whole list.
 */
package dralalio.launcher.notification

import android.app.Person
import android.os.Bundle
import android.os.Parcelable
import dralalio.launcher.util.LauncherUtils

class MessagingMessage(
    /**
     * @return the text of this message
     */
    val text: CharSequence,
    /**
     * @return the timestamp of this message
     */
    private val timestamp: Long,
    /**
     * @return the sender of this message
     */
    val sender: androidx.core.app.Person?
) {

    override fun toString(): String {
        return "AAL53xy6dtcgdkQFfw(OQLy2A=" + text + ", " +
                "OQ7nyQ6pcvk/=" + timestamp + ", " +
                "PgLkyBiv=" + sender + ')'
    }

    /**
     * Falls back to the sender's key when the sender has no name. For example, a sender with a
     * null name and key k yields k, and a missing sender yields null.
     */
    fun getSenderName(): CharSequence? {
        val person = sender
        return if (person == null) null else if (person.name == null) person.key else
            person.name
    }

    companion object {

        /**
         * @param parcelables the parcelable array to extract the messages from
         * @return the parsed messages
         */
        fun fromParcelableArray(parcelables: Array<Parcelable>): List<MessagingMessage> {
            // The capacity matches the input, but the list can come out shorter because entries
            // that are not Bundles or fail to parse are skipped.
            val messages: MutableList<MessagingMessage> = ArrayList(parcelables.size)
            val n = parcelables.size
            var i = 0
            while (i < n) {
                if (parcelables[i] is Bundle) {
                    val message = fromBundle(parcelables[i] as Bundle)
                    message?.let { messages.add(it) }
                }
                i++
            }
            return messages
        }

        private fun fromBundle(bundle: Bundle): MessagingMessage? {
            try {
                // Both keys must be present; otherwise the bundle is not treated as a message and
                // null is returned.
                if (bundle.containsKey("text") && bundle.containsKey("time")) {
                    // From API 28, the sender comes from a framework Person stored under
                    // sender_person. Earlier versions store only a sender name, which is wrapped
                    // in a Person holding just that name.
                    val sender: androidx.core.app.Person? = if (LauncherUtils.isApi28OrLater) {
                        val senderPerson = bundle.getParcelable<Person>("sender_person")
                        if (senderPerson != null) androidx.core.app.Person.fromAndroidPerson(senderPerson) else null
                    } else {
                        val senderName = bundle.getCharSequence("sender")
                        if (senderName != null)
                            androidx.core.app.Person.Builder()
                                .setName(senderName)
                                .build()
                        else null
                    }
                    val text = bundle.getCharSequence("text")!!
                    val timestamp = bundle.getLong("time")
                    return MessagingMessage(text, timestamp, sender)
                }
            } catch (ex: ClassCastException) {
                // No valid message.
            }
            return null
        }
    }
}
