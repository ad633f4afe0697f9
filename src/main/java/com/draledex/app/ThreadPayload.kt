/*
 * Builds a chat thread payload from one JSON object: the thread, its messages and actions, a
 * first-unread id and three status strings, with every field read leniently so missing keys never
 * throw.
 */
package com.draledex.app

import org.json.JSONObject

data class ThreadPayload(
    val thread: MessageThread,
    val messages: List<Message>,
    val actions: List<ChatAction> = emptyList(),
    val firstUnreadId: Int = 0,
    val lastStatus: String = "",
    val reach: String = "",
    val greeting: String = ""
) {
    companion object {
        fun from(o: JSONObject): ThreadPayload {
            // A missing "thread" object is replaced with an empty JSONObject, so
            // MessageThread.from always gets a non-null argument.
            val thread = MessageThread.from(o.optJSONObject("thread") ?: JSONObject())
            val messages = o.optJSONArray("messages").toList { Message.from(it) }
            val actions = o.optJSONArray("actions").toList { ChatAction.from(it) }
            // A missing id becomes 0 and missing strings become empty, the same as the constructor
            // defaults.
            val firstUnreadId = o.optInt("firstUnreadId", 0)
            val lastStatus = o.optString("lastStatus", "")
            val reach = o.optString("reach", "")
            val greeting = o.optString("greeting", "")
            return ThreadPayload(thread, messages, actions, firstUnreadId, lastStatus, reach, greeting)
        }
    }
}
