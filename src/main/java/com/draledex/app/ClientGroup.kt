/*
 * Parses one client-book group from JSON.
 */
package com.draledex.app

import org.json.JSONObject

/** One named group of the client book, with a note on what sets it apart
 *  and how many clients are in it. */
data class ClientGroup(val key: String, val label: String, val about: String, val count: Int) {
    companion object {
        /**
         * Absent text fields become empty strings and an absent count becomes 0, so incomplete
         * entries still parse without throwing.
         */
        fun from(o: JSONObject) = ClientGroup(
            key = o.optString("key"),
            label = o.optString("label"),
            about = o.optString("about"),
            count = o.optInt("count"),
        )
    }
}
