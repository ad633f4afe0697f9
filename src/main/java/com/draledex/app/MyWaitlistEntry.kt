/*
 * Builds one waitlist row from a JSON object, so MyWaitlist.from can call it for each array
 * element.
 */
package com.draledex.app

import org.json.JSONObject

/** A single waitlist row; `offered` is empty when the server sends none. */
data class MyWaitlistEntry(
    val id: Int, val service: String, val prefs: String, val since: String, val offered: String
) {
    companion object {
        /**
         * An absent id becomes 0, and absent service, prefs or since keys become empty strings
         * through optString.
         */
        fun from(o: JSONObject) = MyWaitlistEntry(
            id = o.optInt("id"),
            service = o.optString("service"),
            prefs = o.optString("prefs"),
            since = o.optString("since"),
            offered = str(o, "offered") ?: ""
        )
    }
}
