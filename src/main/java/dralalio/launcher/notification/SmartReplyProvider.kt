package dralalio.launcher.notification

import android.content.Context
import unnamed.ActionResult
import unnamed.ReplyEngineProvider
import unnamed.ReplyResult

object SmartReplyProvider {

    fun suggestReplies(notification: LauncherNotification, context: Context): List<NotificationChild> {
        val messageText = notification.getMessageText()
        var requestText: CharSequence = messageText
        // An empty message text yields no suggestions and skips the engine entirely.
        if (requestText.isEmpty()) return emptyList()

        val engine = ReplyEngineProvider.getInstance(context).engine
        val timestamp = notification.getTimestamp()
        // the engine only handles text up to its maximum length
        if (messageText.length > engine.getMaxTextLength())
            // Text is cut to the engine maximum, e.g. a limit of 500 keeps characters 0 to 499, so
            // candidate offsets refer to this truncated text.
            requestText = messageText.subSequence(0, engine.getMaxTextLength())

        val requestBuilder = ReplyResult.Request.Builder(requestText)
        requestBuilder.setTimestamp(timestamp)
        val request = requestBuilder.build()
        var result: ReplyResult? = null
        try {
            result = engine.predict(request)
        } catch (exception: Exception) {
            // a failed prediction is treated as no result
        }
        // A failed, null or empty prediction gives an empty list.
        if (result == null || result.getCandidates().isEmpty()) return emptyList()
        // At most two replies are produced, matching the break below.
        val notificationChildren = ArrayList<NotificationChild>(2)

        val texts: MutableList<String> = ArrayList(2)

        // sort the candidates by their start position, last one first
        for (c: ReplyResult.Candidate in result.getCandidates()
            .sortedWith(compareByDescending { it.getStart() })) {
            if (c.getTokenCount() == 0)
                continue
            // get the text of this smart reply candidate
            val text: String = c.getCandidate(0)
            if (text == "") continue
            // we don't give uncertain smart replies. we have a confidence threshold of 0.9.
            if (c.getConfidence(text) <= 0.9) continue
            // don't use the same text twice.
            if (texts.contains(text)) continue
            // get the text that was used to get this smart reply
            val toBeReplaced = requestText.subSequence(c.getStart(), c.getEnd())
            // The action request covers the whole replaced span, from 0 to its length, e.g. start
            // 4 and end 10 gives a range of 0 to 6.
            val actionBuilder = ActionResult.Request.Builder(toBeReplaced, 0, c.getEnd() - c.getStart())
            actionBuilder.setTimestamp(timestamp)
            val r = engine.predict(actionBuilder.build())
            // A candidate with no resulting action is skipped and its text stays unused, so a
            // later candidate may still supply it.
            val action = r.getAction().firstOrNull() ?: continue
            val replyChild = NotificationChild.fromRemoteAction(action, context)
            notificationChildren.add(replyChild)
            texts.add(text)
            if (notificationChildren.size >= 2) break
        }
        return notificationChildren
    }

}
