/*
 * Turns one day's opening-hours JSON into a value, filling an empty or missing from or to with
 * 09:00 or 17:00.
 */
package com.draledex.app

import org.json.JSONObject

data class OpeningHours(val day: Int, val label: String, val open: Boolean, val from: String, val to: String) {
    companion object {
        fun from(o: JSONObject) = OpeningHours(
            o.optInt("day"), o.optString("label"), o.optBoolean("open"),
            o.optString("from").ifEmpty { "09:00" }, o.optString("to").ifEmpty { "17:00" },
        )
    }
}
