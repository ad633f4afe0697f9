/*
 * Builds one calendar day from a server JSON object, reading opening hours from a nested "hours"
 * object and turning the team, bookings and blocks arrays into lists through each item type's own
 * from.
 */
package com.draledex.app

import org.json.JSONObject

/** One day of the calendar screen: opening hours + that day's bookings + team. */
data class CalendarDay(
    val date: String,
    val label: String,
    val open: Boolean,
    val from: String?,
    val to: String?,
    val team: List<BookableStaff>,
    val bookings: List<CalendarEntry>,
    val blocks: List<CalendarBlock>,
    val takings: Int,
    /** The day's counts: bookings on the books, those awaiting confirmation, people in parties. */
    val summary: DaySummary = DaySummary(0, 0, 0),
    /** Timed bands drawn across the day; one-off blocks come in them when the server sends any. */
    val bands: List<CalendarBlock> = emptyList(),
    /** True when the studio does not open this day (no hours, or the whole shop blocked). */
    val closed: Boolean = false,
    val closedReason: String? = null
) {
    companion object {
        fun from(o: JSONObject): CalendarDay {
            // When "hours" is absent, h is null, so open falls back to false and from and to
            // become null; a missing takings field reads as 0 through optInt.
            val h = o.optJSONObject("hours")
            return CalendarDay(
                date = o.optString("date"),
                label = o.optString("label"),
                open = h?.optBoolean("open") ?: false,
                from = h?.str("from"),
                to = h?.str("to"),
                team = o.optJSONArray("team").toList { BookableStaff.from(it) },
                bookings = o.optJSONArray("bookings").toList { CalendarEntry.from(it) },
                blocks = o.optJSONArray("blocks").toList { CalendarBlock.from(it) },
                takings = o.optInt("takings"),
                summary = o.optJSONObject("summary").let { s -> DaySummary(s?.optInt("count") ?: 0, s?.optInt("pending") ?: 0, s?.optInt("partySize") ?: 0) },
                bands = o.optJSONArray("bands").toList { CalendarBlock.from(it) },
                closed = o.optBoolean("closed"),
                closedReason = o.str("closedReason")
            )
        }
    }
}

/** A day's counts for the calendar's summary line. */
data class DaySummary(val count: Int, val pending: Int, val partySize: Int)
