/*
 * Parses one staff member's availability from JSON, where a missing free field reads as busy, a
 * missing why as empty text and a missing id as 0.
 */
package com.draledex.app

import org.json.JSONObject

data class FreePerson(
    val id: Int,
    val name: String,
    val free: Boolean,
    val until: String?,    // "14:30", or null
    val why: String,
) {
    companion object {
        fun from(o: JSONObject) = FreePerson(
            id = o.optInt("id"),
            name = o.optString("name"),
            free = o.optBoolean("free", false),
            until = o.str("until"),
            why = o.optString("why", "")
        )
    }
}
