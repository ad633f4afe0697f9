/*
 * Turns one suggested quick-action button from JSON into a ChatAction.
 */
package com.draledex.app

import org.json.JSONObject

/** A quick-action button suggested for this turn. label shows; send fills
 *  the box. `primary` hints at the common path to highlight. */
data class ChatAction(val label: String, val send: String, val primary: Boolean) {
    /**
     * Missing label or send text reads as an empty string, and a missing primary flag reads as
     * false, so that action is not marked primary.
     */
    companion object {
        /** Parse one action from its JSON shape. */
        fun from(o: JSONObject) = ChatAction(
            label = o.optString("label"),
            send = o.optString("send"),
            primary = o.optBoolean("primary", false),
        )
    }
}
