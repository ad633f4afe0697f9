/*
 * Maps one JSON object to a ClockedInPerson.
 */
package com.draledex.app

import org.json.JSONObject

data class ClockedInPerson(
    val userId: Int,
    val name: String,
    val since: String,
    val stale: Boolean,
) {
    companion object {
        /**
         * Missing keys get org.json defaults: userId 0, empty name and since, stale false.
         */
        fun from(o: JSONObject) = ClockedInPerson(
            userId = o.optInt("userId"),
            name = o.optString("name"),
            since = o.optString("since"),
            stale = o.optBoolean("stale"),
        )
    }
}
