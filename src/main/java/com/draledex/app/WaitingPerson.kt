/*
 * Builds one waiting person from a JSON object; any missing field falls back to 0, an empty string
 * or false, so parsing never throws on absent keys.
 */
package com.draledex.app

import org.json.JSONObject

data class WaitingPerson(
    val id: Int, val name: String,
    val phone: String, val service: String, val since: String, val rung: Boolean
) {
    companion object {
        fun from(o: JSONObject) = WaitingPerson(
            id = o.optInt("id"),
            name = o.optString("name"),
            phone = o.optString("phone", ""),
            service = o.optString("service", ""),
            since = o.optString("since", ""),
            rung = o.optBoolean("rung", false)
        )
    }
}
