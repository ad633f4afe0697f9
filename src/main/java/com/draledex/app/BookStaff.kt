/*
 * Parses a staff member's numeric id and name from a JSON object.
 */
package com.draledex.app

import org.json.JSONObject

data class BookStaff(val id: Int, val name: String) {
    companion object {
        fun from(o: JSONObject) = BookStaff(o.optInt("id"), o.optString("name"))
    }
}
