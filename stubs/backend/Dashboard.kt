/*
 * The stand-in's Today calls: the team's dashboard, computed from the shop's bookings, hours and
 * blocked time at the moment of the call: today's live bookings, the counters, the money so far
 * (completed or paid bookings of today) and who is on today and who is free right now. The till's
 * pass (posPass) is answered with the session calls, on the till host of the data.
 */
package com.draledex.standin

import java.time.DayOfWeek
import java.time.LocalDateTime
import org.json.JSONArray
import org.json.JSONObject

/** Registers the Today tab's call. */
internal fun Backend.dashboardRoutes() {
    route("dashboard") { c ->
        val t = tenant(c.me().optInt("tenantId")) ?: throw Refused(403, "Only a shop's team can see this.")
        val tid = t.optInt("id")
        val now = LocalDateTime.now()
        val today = now.toLocalDate().toString()
        val mine = list("bookings").filter { it.optInt("tenantId") == tid }
        val live = liveOn(tid, today)
        val earned = { b: JSONObject -> b.optString("status") == "completed" || b.optBoolean("paid") }
        val price = { b: JSONObject -> priceOf(b) }
        val monday = now.toLocalDate().with(DayOfWeek.MONDAY).toString()
        val done = live.filter(earned)
        val takings = done.sumOf(price)
        JSONObject()
            .put("stats", JSONObject().put("todayCount", live.size).put("pendingCount", mine.count { it.optString("status") == "pending" })
                .put("weekRevenueCents", mine.filter { it.optString("date") in monday..today && earned(it) }.sumOf(price)).put("totalCount", mine.size))
            .put("upcoming", JSONArray(live.map { shopBookingJson(it) }))
            .put("money", JSONObject().put("label", "Money so far today").put("inCents", takings).put("outCents", 0).put("netCents", takings)
                .put("count", done.size).put("hasExpenses", false))
            .put("freeNow", freeNow(t, live, now))
    }
}

/**
 * Who is on today (the bookable team, when the shop opens today, less anyone blocked all day) and
 * who is free now: busy with a booking or a block that covers this minute, free otherwise until
 * their next booking; nobody is free while the shop is shut.
 */
private fun Backend.freeNow(t: JSONObject, live: List<JSONObject>, now: LocalDateTime): JSONObject {
    val tid = t.optInt("id")
    val today = now.toLocalDate().toString()
    val hhmm = "%02d:%02d".format(now.hour, now.minute)
    val at = mins(hhmm)
    val hours = hoursOn(t, now.toLocalDate())
    val shut = blocksOn(tid, today, 0).any { it.optInt("staffId") == 0 && it.optString("from") == "00:00" && it.optString("to") == "23:59" }
    val open = hours != null && !shut && hours.optString("from") <= hhmm && hhmm < hours.optString("to")
    val people = if (hours == null || shut) emptyList() else team(tid).mapNotNull { p ->
        val pid = p.optInt("id")
        val blocks = blocksOn(tid, today, pid)
        if (blocks.any { it.optString("from") == "00:00" && it.optString("to") == "23:59" }) return@mapNotNull null
        val theirs = live.filter { it.optInt("staffId") == pid }.map { shopBookingJson(it) }
        val booking = theirs.firstOrNull { b -> mins(b.optString("at").drop(11)).let { at >= it && at < it + b.optInt("minutes") } }
        val block = blocks.firstOrNull { at >= mins(it.optString("from")) && at < mins(it.optString("to")) }
        val busyUntil = booking?.let { mins(it.optString("at").drop(11)) + it.optInt("minutes") } ?: block?.let { mins(it.optString("to")) }
        val why = when {
            booking != null -> "With ${booking.getJSONObject("customer").optString("name").ifEmpty { "a client" }} until ${hhmm(busyUntil!!)}"
            block != null -> "${block.optString("title").ifEmpty { "Blocked" }} until ${hhmm(busyUntil!!)}"
            !open -> "Shop closed now"
            else -> ""
        }
        val next = theirs.map { it.optString("at").drop(11) }.filter { it > hhmm }.minOrNull()
        JSONObject().put("id", pid).put("name", p.optString("name")).put("free", open && why.isEmpty())
            .put("until", next ?: JSONObject.NULL).put("why", why) to busyUntil
    }
    val nextFree = people.mapNotNull { it.second }.minOrNull()?.let(::hhmm)
    return JSONObject().put("open", open).put("anyFree", people.any { it.first.optBoolean("free") })
        .put("nextFree", if (open) nextFree ?: JSONObject.NULL else JSONObject.NULL).put("people", JSONArray(people.map { it.first }))
}
