/*
 * Turns the server's reply to a booking request into a BookResult, reading the flags and message
 * from the top level and the time, service and id from a nested booking object.
 */
package com.draledex.app

import org.json.JSONObject

/** What you get back after booking. [url] is null when the response carries
 *  none; the booking's time and service are empty when there is no booking. */
data class BookResult(
    val booked: Boolean,
    val needsPayment: Boolean,
    val url: String?,
    val message: String,
    val whenText: String,
    val service: String,
    val needsCard: Boolean = false,
    val bookingId: Int = 0,
) {
    companion object {
        fun from(o: JSONObject): BookResult {
            // When booking is absent, whenText and service become empty strings and bookingId
            // becomes 0.
            val b = o.optJSONObject("booking")
            // str yields null for a missing or JSON null url, and takeIf maps an empty url to null.
            return BookResult(
                o.optBoolean("booked"),
                o.optBoolean("needsPayment"),
                o.str("url")?.takeIf { it.isNotEmpty() },
                o.optString("message"),
                b?.optString("when") ?: "",
                b?.optString("service") ?: "",
                o.optBoolean("needsCard"),
                b?.optInt("id") ?: 0,
            )
        }
    }
}
