/*
 * Builds a WeekHours row from JSON with name, minutes, label and needsFix; missing numbers read as
 * 0 and missing strings as empty.
 */
package com.draledex.app

import org.json.JSONObject

data class WeekHours(
    val name: String, val minutes: Int, val label: String, val needsFix: Int
) {
    companion object {
        fun from(o: JSONObject) = WeekHours(
            name = o.optString("name"),
            minutes = o.optInt("minutes"),
            label = o.optString("label"),
            needsFix = o.optInt("needsFix")
        )
    }
}
