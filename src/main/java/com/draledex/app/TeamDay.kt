/*
 * Builds the team screen's day state from one JSON object: the caller's clock status under "me",
 * who is on now, each person's hours for the week under "week", and team notes.
 */
package com.draledex.app

import org.json.JSONObject

/** Who's working now, plus the week's hours and team notes. */
data class TeamDay(
    val clockedIn: Boolean = false,
    val since: String? = null,
    val minutes: Int = 0,
    val onNow: List<ClockedInPerson> = emptyList(),
    val weekFrom: String = "",
    val weekTo: String = "",
    val week: List<WeekHours> = emptyList(),
    val notes: List<TeamNote> = emptyList(),
    val canPost: Boolean = false,
) {
    companion object {
        fun from(o: JSONObject): TeamDay {
            // A missing "me" or "week" object becomes an empty one, so its optBoolean, optInt and
            // optString reads fall back to false, 0 and empty text instead of throwing.
            val me = o.optJSONObject("me") ?: JSONObject()
            val week = o.optJSONObject("week") ?: JSONObject()
            return TeamDay(
                clockedIn = me.optBoolean("clockedIn"),
                since = str(me, "since"),
                minutes = me.optInt("minutes"),
                onNow = toList(o.optJSONArray("onNow")) { ClockedInPerson.from(it) },
                weekFrom = week.optString("from"),
                weekTo = week.optString("to"),
                week = toList(week.optJSONArray("people")) { WeekHours.from(it) },
                notes = toList(o.optJSONArray("notes")) { TeamNote.from(it) },
                canPost = o.optBoolean("canPost"),
            )
        }
    }
}
