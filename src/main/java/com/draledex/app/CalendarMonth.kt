/*
 * Parses a month summary into booking and pending counts per day, keyed by the day's string, plus
 * a set of closed day numbers; callers read the counts through count and pending.
 */
package com.draledex.app

import org.json.JSONObject

/** The month grid: per-day booking + pending counts and the closed days. */
data class CalendarMonth(
    val month: String,
    val days: Map<String, Pair<Int, Int>>, // iso -> (n, pending)
    val closedDays: Set<Int>
) {
    /**
     * Days missing from the map report zero instead of null, for both counts.
     */
    fun count(iso: String) = days[iso]?.first ?: 0
    fun pending(iso: String) = days[iso]?.second ?: 0

    companion object {
        fun from(o: JSONObject): CalendarMonth {
            val days = mutableMapOf<String, Pair<Int, Int>>()
            o.optJSONObject("days")?.let { d ->
                val keys = d.keys()
                while (keys.hasNext()) {
                    val iso = keys.next()
                    // Values that are not JSON objects are skipped, so those days also read as
                    // zero.
                    val v = d.optJSONObject(iso) ?: continue
                    // For example, {"n":3,"pending":1} is stored as 3 to 1, so count gives 3 and
                    // pending gives 1.
                    days[iso] = v.optInt("n") to v.optInt("pending")
                }
            }
            // A set, so repeated day numbers collapse into one entry.
            val closed = mutableSetOf<Int>()
            o.optJSONArray("closedDays")?.let { a ->
                for (i in 0 until a.length()) closed.add(a.optInt(i))
            }
            return CalendarMonth(o.optString("month"), days, closed)
        }
    }
}
