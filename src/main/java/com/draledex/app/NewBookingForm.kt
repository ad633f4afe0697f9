/*
 * Builds the data for a new-booking form from one server JSON object. Services, team members and
 * booked slots are each parsed by their own from function. Opening hours are flattened out of a
 * nested hours object. The current date, time and free-now data are optional.
 */
package com.draledex.app

import org.json.JSONObject

data class NewBookingForm(
    val date: String, val services: List<Service>, val team: List<BookableStaff>,
    val open: Boolean, val from: String?, val to: String?, val booked: List<BookedSlot>,
    val nowDate: String = "", val nowTime: String = "", val freeNow: FreeNow? = null,
) {
    companion object {
        fun from(o: JSONObject): NewBookingForm {
            // When hours is absent, open falls back to false and from and to stay null, so the
            // form treats the day as closed.
            val h = o.optJSONObject("hours")
            return NewBookingForm(
                date = o.optString("date"),
                services = o.optJSONArray("services").toList { Service.from(it) },
                team = o.optJSONArray("team").toList { BookableStaff.from(it) },
                open = h?.optBoolean("open") ?: false, from = h?.let { str(it, "from") }, to = h?.let { str(it, "to") },
                booked = o.optJSONArray("booked").toList { BookedSlot.from(it) },
                nowDate = o.optJSONObject("now")?.optString("date") ?: "",
                nowTime = o.optJSONObject("now")?.optString("time") ?: "",
                freeNow = o.optJSONObject("freeNow")?.let { FreeNow.from(it) },
            )
        }
    }
}
