/*
 * Models one message in a conversation and parses it from JSON, where the key "when" fills
 * whenText.
 */
package com.draledex.app

import org.json.JSONObject

/** A message in a conversation. */
data class Message(
    val id: Int,
    val body: String,
    val sender: String,
    val mine: Boolean,
    val system: Boolean,
    val name: String,
    val whenText: String,
    val read: Boolean = false,
) {
    companion object {
        /**
         * Missing keys never throw here: optInt gives 0, optString an empty string and optBoolean
         * false, so an absent read flag counts as unread.
         */
        fun from(o: JSONObject) = Message(
            id = o.optInt("id"),
            body = o.optString("body"),
            sender = o.optString("sender"),
            mine = o.optBoolean("mine"),
            system = o.optBoolean("system"),
            name = o.optString("name"),
            whenText = o.optString("when"),
            read = o.optBoolean("read"),
        )
    }
}
