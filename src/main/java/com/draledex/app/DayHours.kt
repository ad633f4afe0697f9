/*
 * Reads one day's opening hours from JSON; from and to may be null, while label and open fall back
 * to defaults.
 */
package com.draledex.app

import org.json.JSONObject

data class DayHours(
    val label: String,
    val open: Boolean,
    val from: String?,
    val to: String?,
) {
    companion object {
        fun from(o: JSONObject) = DayHours(
            label = o.optString("label"),
            open = o.optBoolean("open"),
            from = o.str("from"),
            to = o.str("to"),
        )
    }
}
