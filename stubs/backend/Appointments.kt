/*
 * The stand-in's Appointments calls: the shop's booking list and its status changes (which the
 * account's badge follows, see meOf), the calendar's day and month, and blocked time, once or
 * every week, for a team member or the whole shop. Blocks are kept under "blocks" in the data;
 * blocksOn gives those that cover a day, for the calendar and for any slot or clash computation.
 * Seed bookings given "inDays" get their date counted from today at each reset.
 */
package com.draledex.standin

import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.format.DateTimeFormatter
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

private val LABEL = DateTimeFormatter.ofPattern("EEEE d MMMM", Locale.US)
/** A short day ("Mon 3 Jun"), and a client's date and time ("Mon 3 Jun 2025, 10:00"). */
internal val SHORT_DAY: DateTimeFormatter = DateTimeFormatter.ofPattern("EEE d MMM", Locale.US)
internal val CLIENT_WHEN: DateTimeFormatter = DateTimeFormatter.ofPattern("EEE d MMM yyyy, HH:mm", Locale.ENGLISH)
/** The states of a booking that is over: it holds no time, no deposit and nothing to come. */
internal val CLOSED = setOf("cancelled", "rejected", "completed", "no_show")
private val HHMM = Regex("^([01]\\d|2[0-3]):[0-5]\\d$")
private val FINISHED = setOf("completed", "cancelled")

/** Dates the seed's bookings and blocks from today: "inDays" days away. */
internal fun Backend.seedAppointments() {
    val today = LocalDate.now()
    (list("bookings") + list("blocks")).filter { it.has("inDays") }.forEach { it.put("date", today.plusDays(it.optLong("inDays")).toString()) }
}

/** The blocks of [tenantId] that cover [date]: one-offs of that date, weekly ones of its weekday from their start; for [staffId] (0: everyone) with the whole shop's. */
internal fun Backend.blocksOn(tenantId: Int, date: String, staffId: Int): List<JSONObject> {
    val weekday = LocalDate.parse(date).dayOfWeek.value % 7
    return list("blocks").filter { b ->
        b.optInt("tenantId") == tenantId && (staffId == 0 || b.optInt("staffId") == 0 || b.optInt("staffId") == staffId) &&
            if (b.optBoolean("recurring")) b.optString("date") <= date && b.optInt("weekday") == weekday else b.optString("date") == date
    }
}

internal fun Call.shop(): JSONObject = Backend.tenant(me().optInt("tenantId")) ?: throw Refused(403, "Only a shop's team can do this.")
internal fun Call.needsDesk() { if (me().optString("role") !in setOf("owner", "reception")) throw Refused(403, "Only the owner or reception can do this.") }
internal fun Call.date(key: String): LocalDate = runCatching { LocalDate.parse(text(key)) }.getOrElse { throw Refused(400, "That isn't a date.") }
/** The objects / ints of a JSON array; none for a missing one. */
internal fun JSONArray?.objects() = if (this == null) emptyList() else (0 until length()).map { getJSONObject(it) }
internal fun JSONArray?.ints() = if (this == null) emptyList() else (0 until length()).map { optInt(it) }
internal fun JSONArray?.items() = if (this == null) emptyList() else (0 until length()).map { get(it) }
internal fun JSONArray?.texts() = items().map { it.toString() }
/** When booking [b] starts: its date at its time. */
internal fun startOf(b: JSONObject) = LocalDateTime.of(LocalDate.parse(b.getString("date")), LocalTime.parse(b.getString("time")))
/** The service that booking [b] is for on its shop's menu; an empty one when it is gone. */
internal fun Backend.serviceOf(b: JSONObject) =
    tenant(b.optInt("tenantId"))?.optJSONArray("services").objects().firstOrNull { it.optInt("id") == b.optInt("serviceId") } ?: JSONObject()
/** The opening hours of [t] on [date]; the weekday is counted from Sunday as 0 or 7 alike. */
internal fun hoursOn(t: JSONObject?, date: LocalDate) = t?.optJSONArray("hours").objects().firstOrNull { it.optInt("day") % 7 == date.dayOfWeek.value % 7 }
/** Drops the stored file served at [url] (one of storeFile's addresses). */
internal fun Backend.dropFile(url: String) = storeFile(url.substringAfterLast("/files/", ""), null)
/** Removes the first object that matches [match]; it, or null when none did. */
internal fun JSONArray?.removeFirst(match: (JSONObject) -> Boolean): JSONObject? =
    objects().indexOfFirst(match).takeIf { it >= 0 }?.let { this!!.remove(it) as JSONObject }
internal fun mins(t: String) = t.take(2).toIntOrNull()?.times(60)?.plus(t.drop(3).take(2).toIntOrNull() ?: 0) ?: 0

/** The bookable team of a shop: everyone active but reception. */
internal fun Backend.team(tenantId: Int) = list("accounts").filter { it.optInt("tenantId") == tenantId && it.optString("role") != "reception" && it.optBoolean("active", true) }

/** A booking as the app's Booking reads it. */
private fun Backend.bookingJson(b: JSONObject): JSONObject {
    val staff = account(b.optInt("staffId"))
    return bookedOf(b).put("id", b.optInt("id"))
        .put("when", LocalDate.parse(b.optString("date")).format(SHORT_DAY) + " · " + b.optString("time"))
        .put("at", b.optString("date") + "T" + b.optString("time")).put("status", b.optString("status"))
        .put("staffId", b.optInt("staffId")).put("staffName", staff?.optString("name"))
}

/** A booking as the app's Booking reads it, for the other areas' calls (Client.kt has a bookingJson of its own). */
internal fun Backend.shopBookingJson(b: JSONObject) = bookingJson(b)

/** Registers the appointment list, status changes, the calendar's day and month, and blocking. */
internal fun Backend.appointmentsRoutes() {
    route("appointments") { c ->
        val tid = c.shop().optInt("id")
        val today = LocalDate.now().toString()
        val past = c.text("scope") == "past"
        val rows = list("bookings").filter {
            it.optInt("tenantId") == tid && (c.text("status").isEmpty() || it.optString("status") == c.text("status")) && (it.optString("date") < today) == past
        }.sortedBy { it.optString("date") + it.optString("time") }
        JSONObject().put("bookings", JSONArray((if (past) rows.reversed() else rows).map { bookingJson(it) }))
    }
    route("setBookingStatus") { c ->
        val tid = c.shop().optInt("id")
        val to = c.text("status")
        if (to !in setOf("confirmed", "completed", "cancelled")) throw Refused(400, "Unknown status.")
        if (to != "completed") c.needsDesk()
        val b = list("bookings").firstOrNull { it.optInt("id") == c.args.optInt("id") && it.optInt("tenantId") == tid }
            ?: throw Refused(404, "That booking no longer exists.")
        if (b.optString("status") in FINISHED) throw Refused(409, "This booking is already ${b.optString("status")}.")
        bookingJson(b.put("status", to))
    }
    route("calendarDay") { c ->
        val t = c.shop()
        val tid = t.optInt("id")
        val date = c.date("date")
        val iso = date.toString()
        val staff = c.args.optInt("staffId")
        val day = list("bookings").filter { it.optInt("tenantId") == tid && it.optString("date") == iso && (staff == 0 || it.optInt("staffId") == staff) }
            .sortedBy { it.optString("time") }.map { bookingJson(it) }
        val live = day.filter { it.optString("status") != "cancelled" }
        val hours = hoursOn(t, date)
        val blocks = blocksOn(tid, iso, staff)
        val shut = blocks.firstOrNull { it.optInt("staffId") == 0 && it.optString("from") == "00:00" && it.optString("to") == "23:59" }
        // Double-booked: another live booking of the same person overlapping this one.
        fun span(b: JSONObject) = mins(b.optString("at").drop(11)).let { it until it + b.optInt("minutes") }
        fun clash(b: JSONObject) = b in live && live.any { o ->
            o !== b && o.optInt("staffId") == b.optInt("staffId") && span(o).first <= span(b).last && span(b).first <= span(o).last
        }
        JSONObject().put("date", iso).put("label", date.format(LABEL))
            .put("hours", JSONObject().put("open", hours != null).put("from", hours?.optString("from")).put("to", hours?.optString("to")))
            .put("team", JSONArray(team(tid).map { JSONObject().put("id", it.optInt("id")).put("name", it.optString("name")).put("role", it.optString("role")) }))
            .put("bookings", JSONArray(day.map { b ->
                JSONObject().put("id", b.optInt("id")).put("time", b.optString("at").drop(11)).put("minutes", b.optInt("minutes")).put("service", b.optString("service"))
                    .put("customer", b.getJSONObject("customer").optString("name")).put("status", b.optString("status"))
                    .put("staffName", b.optString("staffName")).put("conflict", clash(b))
            }))
            .put("blocks", JSONArray(blocks.map { b ->
                JSONObject().put("id", b.optInt("id")).put("title", b.optString("title")).put("from", b.optString("from")).put("to", b.optString("to"))
                    .put("allDay", b.optString("from") == "00:00" && b.optString("to") == "23:59").put("recurring", b.optBoolean("recurring"))
                    .put("staffId", if (b.optInt("staffId") == 0) JSONObject.NULL else b.optInt("staffId"))
            }))
            .put("takings", day.filter { it.optString("status") == "completed" }.sumOf { it.optInt("priceCents") })
            .put("summary", JSONObject().put("count", live.size).put("pending", live.count { it.optString("status") == "pending" }).put("partySize", 0))
            .put("closed", hours == null || shut != null).put("closedReason", shut?.optString("title")?.ifEmpty { null } ?: JSONObject.NULL)
    }
    route("calendarMonth") { c ->
        val t = c.shop()
        val month = c.text("month")
        val staff = c.args.optInt("staffId")
        val days = JSONObject()
        list("bookings").filter {
            it.optInt("tenantId") == t.optInt("id") && it.optString("date").startsWith("$month-") && it.optString("status") != "cancelled" &&
                (staff == 0 || it.optInt("staffId") == staff)
        }.groupBy { it.optString("date") }.forEach { (d, bs) -> days.put(d, JSONObject().put("n", bs.size).put("pending", bs.count { it.optString("status") == "pending" })) }
        val open = t.optJSONArray("hours").objects().map { it.optInt("day") % 7 }
        JSONObject().put("month", month).put("days", days).put("closedDays", JSONArray((0..6).filter { it !in open }))
    }
    route("rpc_block_time") { c ->
        val tid = c.shop().optInt("id")
        c.needsDesk()
        val date = c.date("p_date")
        val from = c.text("p_from_time")
        val to = c.text("p_to_time")
        if (!HHMM.matches(from) || !HHMM.matches(to) || from >= to) throw Refused(400, "Enter the times as HH:MM, the end after the start.")
        val staff = c.args.optInt("p_staff_id")
        if (staff != 0 && team(tid).none { it.optInt("id") == staff }) throw Refused(400, "That person isn't on the team.")
        add("blocks", JSONObject().put("tenantId", tid).put("staffId", staff).put("date", date.toString()).put("from", from).put("to", to)
            .put("title", c.text("p_title")).put("recurring", c.args.optBoolean("p_recurring")).put("weekday", date.dayOfWeek.value % 7))
    }
    route("deleteBlocking") { c ->
        val tid = c.shop().optInt("id")
        c.needsDesk()
        data.optJSONArray("blocks").removeFirst { it.optInt("id") == c.args.optInt("id") && it.optInt("tenantId") == tid }
            ?: throw Refused(404, "That block is already gone.")
        JSONObject().put("ok", true)
    }
}
