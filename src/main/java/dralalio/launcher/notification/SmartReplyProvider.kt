package dralalio.launcher.notification

import android.content.Context
import android.os.Build
import android.view.textclassifier.TextClassification
import android.view.textclassifier.TextClassificationManager
import android.view.textclassifier.TextLinks
import java.time.Instant
import java.time.ZoneId
import java.time.ZonedDateTime

object SmartReplyProvider {

    fun suggestReplies(notification: NotificationEntry, context: Context): List<NotificationChild> {
        // The on-device text classifier takes these requests from API 28 on.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) return emptyList()
        val messageText = notification.getMessageText()
        var requestText: CharSequence = messageText
        // An empty message text yields no suggestions and skips the engine entirely.
        if (requestText.isEmpty()) return emptyList()

        val engine = context.getSystemService(TextClassificationManager::class.java).textClassifier
        val timestamp = notification.getTimestamp()
        // the engine only handles text up to its maximum length
        if (messageText.length > engine.maxGenerateLinksTextLength)
            // Text is cut to the engine maximum, e.g. a limit of 500 keeps characters 0 to 499, so
            // candidate offsets refer to this truncated text.
            requestText = messageText.subSequence(0, engine.maxGenerateLinksTextLength)

        val requestBuilder = TextLinks.Request.Builder(requestText)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) requestBuilder.setReferenceTime(toDateTime(timestamp))
        val request = requestBuilder.build()
        var result: TextLinks? = null
        try {
            result = engine.generateLinks(request)
        } catch (exception: Exception) {
            // a failed prediction is treated as no result
        }
        // A failed, null or empty prediction gives an empty list.
        if (result == null || result.links.isEmpty()) return emptyList()
        // At most two replies are produced, matching the break below.
        val notificationChildren = ArrayList<NotificationChild>(2)

        val texts: MutableList<String> = ArrayList(2)

        // sort the candidates by their start position, last one first
        for (c: TextLinks.TextLink in result.links
            .sortedWith(compareByDescending { it.start })) {
            if (c.entityCount == 0)
                continue
            // get the text of this smart reply candidate
            val text: String = c.getEntity(0)
            if (text == "") continue
            // we don't give uncertain smart replies. we have a confidence threshold of 0.9.
            if (c.getConfidenceScore(text) <= 0.9) continue
            // don't use the same text twice.
            if (texts.contains(text)) continue
            // get the text that was used to get this smart reply
            val toBeReplaced = requestText.subSequence(c.start, c.end)
            // The action request covers the whole replaced span, from 0 to its length, e.g. start
            // 4 and end 10 gives a range of 0 to 6.
            val actionBuilder = TextClassification.Request.Builder(toBeReplaced, 0, c.end - c.start)
            actionBuilder.setReferenceTime(toDateTime(timestamp))
            val r = engine.classifyText(actionBuilder.build())
            // A candidate with no resulting action is skipped and its text stays unused, so a
            // later candidate may still supply it.
            val action = r.actions.firstOrNull() ?: continue
            val replyChild = NotificationChild.fromRemoteAction(action, context)
            notificationChildren.add(replyChild)
            texts.add(text)
            if (notificationChildren.size >= 2) break
        }
        return notificationChildren
    }

    private fun toDateTime(timestamp: Long): ZonedDateTime =
        ZonedDateTime.ofInstant(Instant.ofEpochMilli(timestamp), ZoneId.systemDefault())

}
