/*
 * Parses the inbox response into threads, the waiting count and the connected shops, mapping each
 * array through its type's own from function.
 */
package com.draledex.app

import org.json.JSONObject

/**
 * The owner's message threads, the waiting count, message settings and the connected shops.
 * Missing settings flags default to enabled.
 */
data class InboxPayload(
    val threads: List<MessageThread>,
    val waiting: Int,
    val settings: MessageSettings?,
    val connected: List<ConnectedShop> = emptyList(),
) {
    companion object {
        fun from(o: JSONObject) = InboxPayload(
            connected = toList(o.optJSONArray("connected"), ConnectedShop::from),
            threads = toList(o.optJSONArray("threads"), MessageThread::from),
            waiting = o.optInt("waiting"),
            settings = o.optJSONObject("settings")?.let {
                MessageSettings(it.optBoolean("messagesEnabled", true), it.optBoolean("autoReplyEnabled", true))
            },
        )
    }
}
