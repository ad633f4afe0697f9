/*
 * The stand-in's new-booking calls from the team side: the form of a day (services, team, the
 * day's opening hours and bookings, the time now and who of the team is free now), making a booking
 * for a walk-in client (kept as a "customer" object) that finds clashes with the person's bookings
 * and blocked time (blocksOn) and is refused with a 409 carrying "clash" unless confirmed, and
 * putting a walk-in client on the shop's waitlist.
 */
package com.draledex.standin

import java.time.LocalDate
import java.time.LocalDateTime
import org.json.JSONArray
import org.json.JSONObject


/** A time that [staff] (0: nobody picked) is taken on a day: minutes from midnight, what takes it, and the clash the app is told of. */
private class Busy(val span: IntRange, val why: String, val clash: JSONObject)


/** The live bookings of [tid] on [date], by time. */
internal fun Backend.liveOn(tid: Int, date: String) = list("bookings")
    .filter { it.optInt("tenantId") == tid && it.optString("date") == date && it.optString("status") != "cancelled" }
    .sortedBy { it.optString("time") }

/** What a stored booking is: its service names, client, start and length in minutes (Backend.bookedOf). */
private fun Backend.describe(b: JSONObject): Triple<String, String, IntRange> {
    val booked = bookedOf(b)
    val start = mins(b.optString("time"))
    return Triple(booked.optString("service"), booked.getJSONObject("customer").optString("name"), start until start + booked.optInt("minutes"))
}

/** The bookings and blocked times of [staff] on [date] (for 0, those of nobody in particular and the whole shop's). */
private fun Backend.busy(t: JSONObject, date: String, staff: Int): List<Busy> {
    val tid = t.optInt("id")
    val who = nameOf(staff) ?: "The shop"
    val booked = liveOn(tid, date).filter { it.optInt("staffId") == staff }.map { b ->
        val (service, client, span) = describe(b)
        Busy(span, "$service with $client", JSONObject().put("kind", "booking").put("id", b.optInt("id")).put("time", b.optString("time"))
            .put("message", "$who already has $service with $client at ${b.optString("time")}."))
    }
    val blocked = blocksOn(tid, date, staff).filter { it.optInt("staffId") == staff || it.optInt("staffId") == 0 }.map { b ->
        val title = b.optString("title").ifEmpty { "Blocked" }
        Busy(mins(b.optString("from")) until mins(b.optString("to")), title, JSONObject().put("kind", "block").put("id", b.optInt("id"))
            .put("time", b.optString("from")).put("message", "$who is blocked ${b.optString("from")}–${b.optString("to")} ($title)."))
    }
    return (booked + blocked).sortedBy { it.span.first }
}

/** Who of the team is free at [now]: free until their next busy time, or busy with what; the first time anyone frees up. */
private fun Backend.freeNow(t: JSONObject, now: LocalDateTime): JSONObject {
    val date = now.toLocalDate()
    val m = now.hour * 60 + now.minute
    val hours = hoursOn(t, date)
    val open = hours != null && m >= mins(hours.optString("from")) && m < mins(hours.optString("to"))
    val frees = mutableListOf<Int>()
    val people = team(t.optInt("id")).map { s ->
        val busy = busy(t, date.toString(), s.optInt("id"))
        val at = busy.firstOrNull { m in it.span }
        // Back-to-back times keep them busy: they are free when no busy time covers the minute.
        var freeAt = m
        while (true) freeAt = busy.firstOrNull { freeAt in it.span }?.let { it.span.last + 1 } ?: break
        if (at != null) frees += freeAt
        JSONObject().put("id", s.optInt("id")).put("name", s.optString("name")).put("free", at == null)
            .put("until", if (at == null) busy.firstOrNull { it.span.first > m }?.let { hhmm(it.span.first) } else null)
            .put("why", at?.why ?: "")
    }
    val anyFree = open && people.any { it.optBoolean("free") }
    val next = frees.minOrNull()?.takeIf { !anyFree && hours != null && it < mins(hours.optString("to")) }
    return JSONObject().put("open", open).put("anyFree", anyFree).put("nextFree", next?.let { hhmm(it) }).put("people", JSONArray(people))
}

/** Registers the new-booking form, creating a booking and the shop's waitlist. */
internal fun Backend.newBookingRoutes() {
    route("newBookingForm") { c ->
        val t = c.shop()
        val date = c.date("date")
        val hours = hoursOn(t, date)
        val now = LocalDateTime.now()
        JSONObject().put("date", date.toString())
            .put("services", JSONArray(t.optJSONArray("services").objects().filter { it.optBoolean("active", true) }))
            .put("team", JSONArray(team(t.optInt("id")).map { JSONObject().put("id", it.optInt("id")).put("name", it.optString("name")).put("role", it.optString("role")) }))
            .put("hours", JSONObject().put("open", hours != null).put("from", hours?.optString("from")).put("to", hours?.optString("to")))
            .put("booked", JSONArray(liveOn(t.optInt("id"), date.toString()).map { b ->
                val (service, client, span) = describe(b)
                JSONObject().put("id", b.optInt("id")).put("time", b.optString("time")).put("minutes", span.last + 1 - span.first)
                    .put("service", service).put("customer", client)
            }))
            .put("now", JSONObject().put("date", now.toLocalDate().toString()).put("time", hhmm(now.hour * 60 + now.minute)))
            .put("freeNow", freeNow(t, now))
    }
    route("createBooking") { c ->
        val t = c.shop()
        c.needsDesk()
        val picks = c.args.optJSONArray("services").objects()
        if (picks.isEmpty()) throw Refused(400, "Pick at least one service.")
        val svcs = t.optJSONArray("services").objects()
        val ids = picks.map { p -> p.optInt("serviceId").also { id -> if (svcs.none { it.optInt("id") == id }) throw Refused(404, "That service is no longer offered.") } }
        if (c.text("customerName").isEmpty()) throw Refused(400, "Add the client's name.")
        val at = runCatching { LocalDateTime.parse(c.text("whenIso")) }.getOrElse { throw Refused(400, "That isn't a day and time.") }
        val staff = if (c.args.isNull("staffId")) 0 else c.args.optInt("staffId")
        if (staff != 0 && team(t.optInt("id")).none { it.optInt("id") == staff }) throw Refused(400, "That person isn't on the team.")
        val start = at.hour * 60 + at.minute
        val wanted = start until start + maxOf(15, picks.sumOf { it.optInt("durationMinutes") })
        val date = at.toLocalDate().toString()
        if (!c.args.optBoolean("confirm")) busy(t, date, staff).firstOrNull { it.span.first <= wanted.last && wanted.first <= it.span.last }?.let {
            throw Refused(409, it.clash.optString("message"), JSONObject().put("clash", it.clash))
        }
        val b = add("bookings", JSONObject().put("tenantId", t.optInt("id"))
            .put("customer", JSONObject().put("name", c.text("customerName")).put("phone", c.text("customerPhone")).put("email", c.text("customerEmail")))
            .put("serviceId", ids.first()).put("serviceIds", JSONArray(ids)).put("staffId", staff).put("date", date).put("time", hhmm(start))
            .put("service", ids.joinToString(" + ") { id -> svcs.first { it.optInt("id") == id }.optString("name") })
            .put("minutes", wanted.last + 1 - wanted.first).put("priceCents", picks.sumOf { it.optInt("priceCents") })
            .put("notes", c.text("notes")).put("status", "confirmed"))
        JSONObject().put("id", b.optInt("id"))
    }
    route("waitlistAdd") { c ->
        val t = c.shop()
        c.needsDesk()
        val name = c.text("name")
        if (name.isEmpty()) throw Refused(400, "Add a name first.")
        val date = c.date("date")
        val ids = c.args.optJSONArray("serviceIds").ints()
        val services = t.optJSONArray("services").objects().filter { it.optInt("id") in ids }.joinToString(" + ") { it.optString("name") }
        add("waitlist", JSONObject().put("tenantId", t.optInt("id")).put("customer", JSONObject().put("name", name).put("phone", c.text("phone")))
            .put("date", date.toString()).put("staffId", if (c.args.isNull("staffId")) 0 else c.args.optInt("staffId"))
            .put("serviceId", ids.firstOrNull() ?: 0).put("serviceIds", JSONArray(ids)).put("note", c.text("notes"))
            .put("since", LocalDate.now().toString()))
        JSONObject().put("message", "$name is on the waitlist for ${date.format(SHORT_DAY)}" + (if (services.isEmpty()) "" else " ($services)") +
            ". Ring them when a time frees up.")
    }
}
