/*
 * The stand-in's "Clock in & notes" calls, kept per business: "clockIns" ({tenantId, userId, in,
 * out}; a seed entry may give "inDays" and "time" for its start, dated from today) and "teamNotes"
 * ({tenantId, authorId, body, pinned, at}). Every call answers with the caller's team day: their
 * own shift, who is on now (a shift left open from an earlier day is stale), the week's hours from
 * Monday per active member, and the notes newest first.
 */
package com.draledex.standin

import java.time.DayOfWeek
import java.time.Duration
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.format.DateTimeFormatter
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

private val HM = DateTimeFormatter.ofPattern("HH:mm")
private val DAY_HM = DateTimeFormatter.ofPattern("EEE HH:mm", Locale.US)
private val DAY = DateTimeFormatter.ofPattern("d MMM", Locale.US)

/** The start of a shift: its "in", or the seed's today plus "inDays" at "time". */
private fun shiftStart(s: JSONObject): LocalDateTime =
    if (s.has("in")) LocalDateTime.parse(s.getString("in"))
    else LocalDate.now().plusDays(s.optLong("inDays")).atTime(LocalTime.parse(s.optString("time", "09:00")))

private fun endOf(s: JSONObject): LocalDateTime? = s.optString("out").takeIf { it.isNotEmpty() }?.let(LocalDateTime::parse)

/** "09:05" today, "Mon 09:05" on an earlier day. */
private fun sinceText(t: LocalDateTime) = if (t.toLocalDate() == LocalDate.now()) t.format(HM) else t.format(DAY_HM)

/** How long ago a note was posted, as the note cards show it. */
private fun agoText(t: LocalDateTime): String {
    val m = Duration.between(t, LocalDateTime.now()).toMinutes()
    return when {
        m < 1 -> "Just now"
        m < 60 -> "$m min ago"
        m < 24 * 60 -> "${m / 60} h ago"
        else -> t.format(DAY)
    }
}

/** The caller's business, or a 403 for an account that is not on a team. */
private fun Backend.teamOf(me: JSONObject): JSONObject =
    tenant(me.optInt("tenantId")) ?: throw Refused(403, "Only a business's team clocks in.")

private fun Backend.shifts(tid: Int) = list("clockIns").filter { it.optInt("tenantId") == tid }

/** [userId]'s open shift, if any. */
private fun Backend.openShift(tid: Int, userId: Int) = shifts(tid).firstOrNull { it.optInt("userId") == userId && endOf(it) == null }

/** The team day of [me], as TeamDay.from reads it. */
private fun Backend.teamDay(me: JSONObject): JSONObject {
    val tid = teamOf(me).optInt("id")
    val now = LocalDateTime.now()
    val today = now.toLocalDate()
    val monday = today.with(DayOfWeek.MONDAY)
    val people = list("accounts").filter { it.optInt("tenantId") == tid && it.optBoolean("active", true) }
    val name = { id: Int -> nameOf(id).orEmpty() }
    val mine = openShift(tid, me.optInt("id"))
    val onNow = shifts(tid).filter { endOf(it) == null }.sortedBy { shiftStart(it) }.map {
        JSONObject().put("userId", it.optInt("userId")).put("name", name(it.optInt("userId")))
            .put("since", sinceText(shiftStart(it))).put("stale", shiftStart(it).toLocalDate() < today)
    }
    // A shift counts in the week it started; one left open from an earlier day has no end to count to, so it waits to be fixed.
    val week = people.map { p ->
        val theirs = shifts(tid).filter { it.optInt("userId") == p.optInt("id") }
        val counted = theirs.filter { shiftStart(it).toLocalDate() >= monday && (endOf(it) != null || shiftStart(it).toLocalDate() == today) }
        val minutes = counted.sumOf { Duration.between(shiftStart(it), endOf(it) ?: now).toMinutes() }
        val open = theirs.count { endOf(it) == null && shiftStart(it).toLocalDate() < today }
        JSONObject().put("name", p.optString("name")).put("minutes", minutes)
            .put("label", if (counted.size == 1) "1 shift" else "${counted.size} shifts").put("needsFix", open)
    }
    val notes = list("teamNotes").filter { it.optInt("tenantId") == tid }.sortedByDescending { LocalDateTime.parse(it.getString("at")) }.map {
        val at = LocalDateTime.parse(it.getString("at"))
        JSONObject().put("id", it.optInt("id")).put("body", it.optString("body")).put("pinned", it.optBoolean("pinned"))
            .put("author", name(it.optInt("authorId"))).put("authorId", it.optInt("authorId"))
            .put("when", agoText(at)).put("fresh", Duration.between(at, now).toHours() < 24)
    }
    return JSONObject()
        .put("me", JSONObject().put("clockedIn", mine != null).put("since", mine?.let { sinceText(shiftStart(it)) } ?: JSONObject.NULL)
            .put("minutes", mine?.let { Duration.between(shiftStart(it), now).toMinutes() } ?: 0))
        .put("onNow", JSONArray(onNow))
        .put("week", JSONObject().put("from", monday.toString()).put("to", monday.plusDays(6).toString()).put("people", JSONArray(week)))
        .put("notes", JSONArray(notes))
        // The owner and reception speak to the whole team; staff read.
        .put("canPost", me.optString("role") in setOf("owner", "reception"))
}

/** Registers the team day's calls. */
internal fun Backend.teamRoutes() {
    route("teamDay") { c -> teamDay(c.me()) }
    route("clock") { c ->
        val me = c.me()
        val tid = teamOf(me).optInt("id")
        val open = openShift(tid, me.optInt("id"))
        val now = LocalDateTime.now().withNano(0).toString()
        if (c.args.optBoolean("on")) {
            if (open != null) throw Refused(409, "You're already clocked in.")
            add("clockIns", JSONObject().put("tenantId", tid).put("userId", me.optInt("id")).put("in", now))
        } else {
            (open ?: throw Refused(409, "You're not clocked in.")).put("in", shiftStart(open).toString()).put("out", now)
        }
        teamDay(me)
    }
    route("postTeamNote") { c ->
        val me = c.me()
        val tid = teamOf(me).optInt("id")
        if (me.optString("role") !in setOf("owner", "reception")) throw Refused(403, "Only the owner and reception post to the team.")
        val body = c.text("body").ifEmpty { throw Refused(400, "Write something first.") }
        add("teamNotes", JSONObject().put("tenantId", tid).put("authorId", me.optInt("id")).put("body", body)
            .put("pinned", c.args.optBoolean("pinned")).put("at", LocalDateTime.now().toString()))
        teamDay(me)
    }
    route("removeTeamNote") { c ->
        val me = c.me()
        val tid = teamOf(me).optInt("id")
        val note = list("teamNotes").firstOrNull { it.optInt("id") == c.args.optInt("id") && it.optInt("tenantId") == tid }
            ?: throw Refused(404, "That note is already gone.")
        if (me.optString("role") != "owner" && note.optInt("authorId") != me.optInt("id")) throw Refused(403, "Only the owner or its author can remove a note.")
        data.getJSONArray("teamNotes").removeFirst { it === note }
        teamDay(me)
    }
}
