/*
 * Turns one calendar JSON object into a CalendarBlock through from, and span builds its display
 * text from the stored fields.
 */
package com.draledex.app

import org.json.JSONObject

/**
 * One block on the artist's calendar, parsed from JSON. An empty title
 * becomes "Blocked".
 */
data class CalendarBlock(
    val id: Int,
    val title: String,
    val from: String?,
    val to: String?,
    val allDay: Boolean,
    val recurring: Boolean,
    /** The team member the block is for; null or 0 for the whole shop. */
    val staffId: Int? = null
) {
    /** "All day", or the raw from and to values joined by an en dash. */
    val span: String get() = if (allDay) "All day" else "${from ?: ""}–${to ?: ""}"

    companion object {
        /**
         * optInt and optBoolean give 0 and false for missing keys, so a block missing allDay, from
         * and to gets the span "–".
         */
        fun from(o: JSONObject) = CalendarBlock(
            id = o.optInt("id"),
            title = o.optString("title").ifEmpty { "Blocked" },
            from = str(o, "from"),
            to = str(o, "to"),
            allDay = o.optBoolean("allDay"),
            recurring = o.optBoolean("recurring"),
            staffId = o.intOrNull("staffId")
        )
    }
}
