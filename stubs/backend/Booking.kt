/*
 * The booking page's calls: a shop's page (services with options and extras, packages, team,
 * deposit), its free times, booking a service or a package, a booking's pay link, and the client's
 * waitlist (join, leave). The deposit asked is the one the shop's no-show settings ask of the
 * client (Deposits.kt). Free times come from the shop's opening hours (day 1 = Monday), its team,
 * the length asked for and the bookings and blocked times held; a booked time is no longer free.
 * A seed entry may give "inDays" (days from today) instead of a fixed "date".
 */
package com.draledex.standin

import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import org.json.JSONArray
import org.json.JSONObject

private val dayNames = listOf("Monday", "Tuesday", "Wednesday", "Thursday", "Friday", "Saturday", "Sunday")
private const val STEP = 30 // minutes between the times offered

private fun minutes(hhmm: String) = LocalTime.parse(hhmm).toSecondOfDay() / 60
internal fun hhmm(m: Int) = "%02d:%02d".format(m / 60, m % 60)

/** The date of a seeded or stored entry: its "date", or today plus its "inDays". */
private fun dateOf(o: JSONObject): LocalDate? =
    o.optString("date").takeIf { it.isNotEmpty() }?.let(LocalDate::parse) ?: o.takeIf { it.has("inDays") }?.let { LocalDate.now().plusDays(it.optLong("inDays")) }

private fun Backend.shop(c: Call) =
    list("tenants").firstOrNull { it.optString("slug") == c.text("slug") } ?: throw Refused(404, "No shop goes by that name.")

private fun JSONObject.service(id: Int) = optJSONArray("services").objects().firstOrNull { it.optInt("id") == id }
private fun JSONObject.pack(id: Int) = optJSONArray("packages").objects().firstOrNull { it.optInt("id") == id && it.optBoolean("active", true) }
private fun Backend.team(t: JSONObject) = t.optJSONArray("team").ints().mapNotNull { account(it) }

/** What a booking takes: minutes, price and its name, for a service (option, extras) or a package. */
private class Ask(val minutes: Int, val cents: Int, val label: String, val upfront: Boolean)

private fun ask(t: JSONObject, a: JSONObject): Ask {
    t.pack(a.optInt("packageId"))?.let { p -> return Ask(p.optInt("minutes"), p.optInt("priceCents"), p.optString("name"), p.optBoolean("paidUpfront")) }
    val s = t.service(a.optInt("serviceId")) ?: throw Refused(404, "That service is no longer offered.")
    val o = s.optJSONArray("options").objects().firstOrNull { it.optInt("id") == a.optInt("optionId") }
    val wanted = a.optJSONArray("extraIds").ints()
    val extras = s.optJSONArray("addOns").objects().filter { it.optInt("id") in wanted }
    val label = s.optString("name") + (o?.let { " (${it.optString("name")})" } ?: "") + extras.joinToString("") { " + " + it.optString("name") }
    return Ask((o ?: s).optInt("minutes", 30) + extras.sumOf { it.optInt("minutes") },
        (o ?: s).optInt("priceCents") + extras.sumOf { it.optInt("priceCents") }, label, false)
}

/** The times [staff] is taken on [date] (bookings not cancelled, blocks of that day or weekday), as minute ranges. */
private fun Backend.taken(t: JSONObject, staff: Int, date: LocalDate): List<IntRange> {
    val tid = t.optInt("id")
    val booked = list("bookings").filter {
        it.optInt("tenantId") == tid && it.optInt("staffId") == staff && dateOf(it) == date && it.optString("status") != "cancelled"
    }.map { b ->
        val start = minutes(b.optString("time"))
        start until start + b.optInt("minutes", t.service(b.optInt("serviceId"))?.optInt("minutes") ?: 30)
    }
    val blocked = blocksOn(tid, date.toString(), staff).map { minutes(it.optString("from")) until minutes(it.optString("to")) }
    return booked + blocked
}

/** Who of the team ([staff], or anyone when 0) is free for [length] minutes from [start] on [date], or null. */
private fun Backend.freeStaff(t: JSONObject, date: LocalDate, start: Int, length: Int, staff: Int): Int? {
    val hours = hoursOn(t, date) ?: return null
    if (start < minutes(hours.optString("from")) || start + length > minutes(hours.optString("to"))) return null
    if (LocalDateTime.of(date, LocalTime.MIN).plusMinutes(start.toLong()) <= LocalDateTime.now()) return null
    val wanted = start until start + length
    val who = if (staff > 0) listOf(staff) else team(t).map { it.optInt("id") }
    return who.firstOrNull { s -> taken(t, s, date).none { it.first < wanted.last + 1 && wanted.first < it.last + 1 } }
}

private fun Backend.payUrl(b: JSONObject) =
    "https://${data.optString("payHost")}/booking/${b.optInt("id")}?cents=${b.optInt("payCents")}"

/** The client's waitlist entries at [t], as MyWaitlistEntry reads them. */
private fun Backend.waitingOf(me: JSONObject, t: JSONObject) = JSONArray(list("waitlist")
    .filter { it.optInt("clientId") == me.optInt("id") && it.optInt("tenantId") == t.optInt("id") }
    .map { w ->
        val days = w.optJSONArray("days").ints()
        val parts = w.optJSONArray("parts").texts()
        val whenText = dateOf(w)?.format(SHORT_DAY)
            ?: ((if (days.isEmpty()) "Any day" else days.joinToString(", ") { dayNames[it - 1].take(3) }) +
                " until " + LocalDate.parse(w.optString("until")).format(SHORT_DAY))
        val partText = if (parts.isEmpty()) "any time" else parts.joinToString(", ") { mapOf("am" to "mornings", "pm" to "afternoons", "eve" to "evenings")[it] ?: it }
        val who = account(w.optInt("staffId"))?.let { " · with " + it.optString("name") } ?: ""
        JSONObject().put("id", w.optInt("id")).put("service", t.service(w.optInt("serviceId"))?.optString("name"))
            .put("prefs", "$whenText · $partText$who").put("since", LocalDate.parse(w.optString("since")).format(SHORT_DAY))
    })

internal fun Backend.bookingRoutes() {
    route("bookInfo") { c ->
        val t = shop(c)
        // Only the packages on sale are offered.
        val packages = t.optJSONArray("packages").objects().filter { it.optBoolean("active", true) }.map { p ->
            val inIt = p.optJSONArray("serviceIds").ints().mapNotNull { t.service(it) }
            val value = inIt.sumOf { it.optInt("priceCents") }
            JSONObject(p.toString()).put("services", JSONArray(inIt.map { it.optString("name") })).put("valueCents", value)
                .put("saveCents", maxOf(0, value - p.optInt("priceCents")))
                .put("chargeCents", if (p.optBoolean("paidUpfront")) p.optInt("priceCents") else 0)
        }
        // Archived services are no longer offered.
        JSONObject().put("tenant", tenantJson(t)).put("services", JSONArray(t.optJSONArray("services").objects().filter { it.optBoolean("active", true) }))
            .put("packages", JSONArray(packages))
            .put("team", JSONArray(team(t).map { JSONObject().put("id", it.optInt("id")).put("name", it.optString("name")) }))
            .put("deposit", depositAsked(t, c.account).takeIf { it > 0 }?.let { JSONObject().put("cents", it) } ?: JSONObject.NULL)
            .put("hoursSet", (t.optJSONArray("hours")?.length() ?: 0) > 0)
    }
    route("slots") { c ->
        val t = shop(c)
        val date = LocalDate.parse(c.text("date"))
        val day = date.dayOfWeek.value
        val hours = hoursOn(t, date)
            ?: return@route JSONObject().put("closed", true).put("slots", JSONArray()).put("message", "Closed on ${dayNames[day - 1]}s.")
        val length = ask(t, c.args).minutes
        val free = (minutes(hours.optString("from"))..minutes(hours.optString("to")) step STEP)
            .filter { freeStaff(t, date, it, length, c.args.optInt("staffId")) != null }
        JSONObject().put("closed", false)
            .put("slots", JSONArray(free.map { JSONObject().put("at", "${date}T${hhmm(it)}").put("label", hhmm(it)) }))
            .put("message", if (free.isEmpty()) "No free times on this day." else null)
    }
    val book = { c: Call ->
        val me = c.me()
        val t = shop(c)
        val at = LocalDateTime.parse(c.text("at"))
        val a = ask(t, c.args)
        val start = at.hour * 60 + at.minute
        val staff = freeStaff(t, at.toLocalDate(), start, a.minutes, c.args.optInt("staffId"))
            ?: throw Refused(409, "Sorry, that time was just taken. Please pick another.")
        // A package paid up front is paid whole; otherwise the deposit asked is paid to hold the time.
        val deposit = if (a.upfront) 0 else depositAsked(t, me)
        val payCents = if (a.upfront) a.cents else deposit
        val b = add("bookings", JSONObject().put("tenantId", t.optInt("id")).put("clientId", me.optInt("id"))
            .put("serviceId", c.args.optInt("serviceId")).put("packageId", c.args.optInt("packageId"))
            .put("optionId", c.args.optInt("optionId")).put("extraIds", c.args.optJSONArray("extraIds") ?: JSONArray())
            .put("staffId", staff).put("date", at.toLocalDate().toString()).put("time", hhmm(start)).put("minutes", a.minutes)
            .put("service", a.label).put("priceCents", a.cents).put("payCents", payCents).put("depositCents", deposit).put("notes", c.text("notes"))
            .put("status", if (payCents > 0) "pending" else "confirmed"))
        val with = account(staff)?.optString("name")
        JSONObject().put("booked", true).put("needsPayment", payCents > 0).put("url", if (payCents > 0) payUrl(b) else "")
            .put("message", if (payCents > 0) "Pay ${"$%.2f".format(payCents / 100.0)} to confirm your time with $with." else "See you then! You're with $with.")
            .put("booking", JSONObject().put("id", b.optInt("id")).put("service", a.label)
                .put("when", at.toLocalDate().format(SHORT_DAY) + ", " + hhmm(start)))
    }
    route("book", book)
    route("bookPackage") { c -> if (shop(c).pack(c.args.optInt("packageId")) == null) throw Refused(404, "That package is no longer offered.") else book(c) }
    route("payLink") { c ->
        val me = c.me()
        val b = list("bookings").firstOrNull { it.optInt("id") == c.args.optInt("bookingId") && it.optInt("clientId") == me.optInt("id") }
            ?: throw Refused(404, "No such booking.")
        if (b.optInt("payCents") <= 0) throw Refused(400, "Nothing is due on this booking.")
        JSONObject().put("url", payUrl(b))
    }
    route("joinWaitlist") { c ->
        val me = c.me()
        val t = shop(c)
        val s = t.service(c.args.optInt("serviceId")) ?: throw Refused(404, "That service is no longer offered.")
        if (c.text("date").isEmpty() && c.text("until").isEmpty()) throw Refused(400, "Pick a day, or until when to wait.")
        val keys = listOf("serviceId", "staffId", "days", "parts", "date", "until")
        val entry = JSONObject().put("tenantId", t.optInt("id")).put("clientId", me.optInt("id")).put("note", c.text("note"))
            .put("since", LocalDate.now().toString())
        keys.forEach { entry.put(it, c.args.opt(it)) }
        if (list("waitlist").any { w -> w.optInt("clientId") == me.optInt("id") && w.optInt("tenantId") == t.optInt("id") &&
                keys.all { w.opt(it).toString() == entry.opt(it).toString() } })
            throw Refused(409, "You're already on the list for that.")
        add("waitlist", entry)
        JSONObject().put("waiting", waitingOf(me, t)).put("message", "We'll tell you the moment a time opens for ${s.optString("name")}.")
    }
    route("leaveWaitlist") { c ->
        val me = c.me()
        val t = shop(c)
        data.optJSONArray("waitlist").removeFirst { w -> w.optInt("id") == c.args.optInt("entryId") && w.optInt("clientId") == me.optInt("id") }
            ?: throw Refused(404, "That waitlist entry is gone.")
        JSONObject().put("waiting", waitingOf(me, t))
    }
}
