/*
 * Maps one booking JSON object onto a CalendarEntry field by field, with each key named the same
 * as its constructor parameter.
 */
package com.draledex.app

import org.json.JSONObject

/** One booking on a calendar day. */
data class CalendarEntry(
    val id: Int,
    val time: String,
    val minutes: Int,
    val service: String,
    val customer: String,
    val status: String,
    val staffName: String,
    val conflict: Boolean,
    val depositDue: Boolean = false,
    val depositPaid: Boolean = false
) {
    companion object {
        /**
         * Missing keys never throw: optInt gives 0, optString an empty string and optBoolean
         * false, so an absent deposit flag reads as no deposit due or paid.
         */
        fun from(o: JSONObject) = CalendarEntry(
            id = o.optInt("id"),
            time = o.optString("time"),
            minutes = o.optInt("minutes"),
            service = o.optString("service"),
            customer = o.optString("customer"),
            status = o.optString("status"),
            staffName = o.optString("staffName"),
            conflict = o.optBoolean("conflict"),
            depositDue = o.optBoolean("depositDue"),
            depositPaid = o.optBoolean("depositPaid")
        )
    }
}
