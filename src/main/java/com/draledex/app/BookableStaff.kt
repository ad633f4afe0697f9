/*
 * Parses a bookable staff member, with an optional role, from a JSON object.
 */
package com.draledex.app

import org.json.JSONObject

data class BookableStaff(val id: Int, val name: String, val role: String?) {
    companion object {
        fun from(o: JSONObject) = BookableStaff(o.optInt("id"), o.optString("name"), o.str("role"))
    }
}
