/*
 * Parses an existing booking from JSON: id, start time, minutes, service and customer; missing
 * numbers read as 0.
 */
package com.draledex.app

import org.json.JSONObject

data class BookedSlot(val id: Int, val time: String, val minutes: Int, val service: String, val customer: String) {
    companion object {
        fun from(o: JSONObject) = BookedSlot(o.optInt("id"), o.optString("time"), o.optInt("minutes"), o.optString("service"), o.optString("customer"))
    }
}
