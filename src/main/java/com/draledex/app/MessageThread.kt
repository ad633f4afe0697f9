/*
 * Holds one conversation thread's summary as an immutable value, built from a JSON object by the
 * companion's from and read through two derived display properties.
 */
package com.draledex.app

import org.json.JSONObject

// A conversation thread.
data class MessageThread(
    val id: Int,
    val name: String,
    val email: String,
    val image: String?,
    val snippet: String,
    val unread: Int,
    val whenText: String,
    val lastMine: Boolean = false,
    val lastRead: Boolean = false,
    val waiting: Boolean = false,
    val waitingFor: String = "",
    val ai: Boolean = false,
    val blockedByMe: Boolean = false,   // you've blocked them
    val blockedMe: Boolean = false      // they've blocked you
) {
    /**
     * An empty name falls back to a generic label, so "" gives "A client".
     */
    val who: String get() = name.ifEmpty { "A client" }
    /**
     * Any positive unread count marks the thread unread, while zero or a negative count does not.
     */
    val isUnread: Boolean get() = unread > 0

    companion object {
        /**
         * Missing keys never throw: optInt gives 0, optString gives an empty string and optBoolean
         * gives false. Only image becomes null, when its key is absent or holds JSON null, since
         * isNull covers both cases.
         */
        fun from(o: JSONObject) = MessageThread(
            id = o.optInt("id"),
            name = o.optString("name"),
            email = o.optString("email"),
            image = if (o.isNull("image")) null else o.optString("image"),
            snippet = o.optString("snippet"),
            unread = o.optInt("unread"),
            whenText = o.optString("when"),
            lastMine = o.optBoolean("lastMine"),
            lastRead = o.optBoolean("lastRead"),
            waiting = o.optBoolean("waiting"),
            waitingFor = o.optString("waitingFor"),
            ai = o.optBoolean("ai"),
            blockedByMe = o.optBoolean("blockedByMe"),
            blockedMe = o.optBoolean("blockedMe")
        )
    }
}
