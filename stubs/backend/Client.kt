/*
 * The stand-in's calls for the client's Home and Book tabs: the client's shops (added by handle or
 * code, or booked with) and bookings, the directory, finding a shop by its handle or its code's
 * link, the team's own code (its link drawn as a QR image), and moving a booking to a time that is
 * free (no other booking, no blocked time) and within the shop's hours. Computed from the seed's
 * tenants, accounts and bookings; changes are kept for the run.
 */
package com.draledex.standin

import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import org.json.JSONArray
import org.json.JSONObject


/** A booking as the app's Booking reads it, seen by its client. */
private fun Backend.bookingJson(b: JSONObject): JSONObject {
    val t = tenant(b.optInt("tenantId")) ?: JSONObject()
    val booked = bookedOf(b)
    val at = startOf(b)
    val live = b.optString("status") !in CLOSED && at.isAfter(LocalDateTime.now())
    return JSONObject().put("id", b.optInt("id")).put("service", booked.opt("service")).put("priceCents", booked.optInt("priceCents"))
        .put("minutes", booked.optInt("minutes")).put("when", at.format(CLIENT_WHEN)).put("status", b.optString("status"))
        .put("artist", JSONObject().put("name", t.optString("name")).put("slug", t.optString("slug")))
        .put("at", "${b.getString("date")}T${b.getString("time")}").put("canMove", live).put("staffId", b.optInt("staffId"))
        .put("staffName", nameOf(b.optInt("staffId")))
}

/** [client]'s bookings still to come and not called off, soonest first. */
private fun Backend.upcomingOf(client: JSONObject) = list("bookings")
    .filter { it.optInt("clientId") == client.optInt("id") && it.optString("status") !in CLOSED && startOf(it).isAfter(LocalDateTime.now()) }
    .sortedBy { startOf(it) }

/** The shop of a handle ("@glow", "glow") or of a scanned code's text, its booking link. */
private fun Backend.shopOf(text: String): JSONObject? {
    val key = text.trim().trimEnd('/').substringAfterLast('/').removePrefix("@").lowercase()
    return list("tenants").firstOrNull { it.optString("slug") == key }
}

internal fun Backend.clientRoutes() {
    route("myShops") { c ->
        val me = c.me()
        val next = upcomingOf(me)
        val shops = connectedOf(me).map { t ->
            val n = next.firstOrNull { it.optInt("tenantId") == t.optInt("id") }
            JSONObject().put("id", t.optInt("id")).put("slug", t.optString("slug")).put("name", t.optString("name"))
                .put("image", t.opt("image")).put("where", listOf(t.optString("city"), t.optString("state")).filter { it.isNotBlank() }.joinToString(", "))
                .put("isSalon", t.optString("type") == "salon").put("messages", true)
                .put("nextAt", n?.let { "${it.getString("date")}T${it.getString("time")}" }).put("nextWhen", n?.let { startOf(it).format(CLIENT_WHEN) } ?: "")
        }
        JSONObject().put("shops", JSONArray(shops))
    }
    route("myBookings") { c ->
        val me = c.me()
        val upcoming = upcomingOf(me)
        val chosen = if (c.text("scope") == "upcoming") upcoming
        else list("bookings").filter { it.optInt("clientId") == me.optInt("id") && it !in upcoming }.sortedByDescending { startOf(it) }
        JSONObject().put("bookings", JSONArray(chosen.map { bookingJson(it) }))
    }
    route("discover") { c ->
        val q = c.text("query").lowercase()
        val found = list("tenants").filter { t -> q.isEmpty() || listOf("name", "city", "state").any { t.optString(it).lowercase().contains(q) } }
        JSONObject().put("artists", JSONArray(found.map { t ->
            val from = t.optJSONArray("services").objects()
                .filter { it.optBoolean("active", true) }.map { it.optInt("priceCents") }.filter { it > 0 }.minOrNull()
            JSONObject().put("id", t.optInt("id")).put("slug", t.optString("slug")).put("name", t.optString("name"))
                .put("city", t.opt("city")).put("state", t.opt("state")).put("cover", t.opt("image")).put("avatar", t.opt("image"))
                .put("fromCents", from).put("categories", t.optJSONArray("categories") ?: JSONArray())
        }))
    }
    route("findShop") { c ->
        val me = c.me()
        val t = shopOf(c.text("handle")) ?: throw Refused(404, "Nobody on DraleDex goes by ${c.text("handle")}.")
        // A client keeps the shop among their places; a team member only looks it up.
        if (me.optInt("tenantId") == 0) {
            val added = me.optJSONArray("shops") ?: JSONArray().also { me.put("shops", it) }
            if (t.optInt("id") !in added.ints()) added.put(t.optInt("id"))
        }
        JSONObject().put("id", t.optInt("id")).put("slug", t.optString("slug")).put("handle", "@" + t.optString("slug"))
            .put("name", t.optString("name")).put("city", t.optString("city"))
    }
    route("myQr") { c ->
        val t = tenant(c.me().optInt("tenantId")) ?: throw Refused(403, "Only a salon or artist has a booking code.")
        // The code holds the booking link, drawn as a PNG kept with the run's files.
        val link = t.optString("url").ifEmpty { "https://pages.example/" + t.optString("slug") }
        val code = QRCodeWriter().encode(link, BarcodeFormat.QR_CODE, 300, 300)
        JSONObject().put("name", t.optString("name")).put("handle", "@" + t.optString("slug")).put("link", link)
            .put("qr", storeFile("qr-${t.optString("slug")}.png", png(code.width, code.height) { x, y -> if (code[x, y]) 0 else 0xFFFFFF }))
    }
    route("moveBooking") { c ->
        val me = c.me()
        val b = list("bookings").firstOrNull { it.optInt("id") == c.args.optInt("id") && it.optInt("clientId") == me.optInt("id") }
            ?: throw Refused(404, "That booking isn't yours to move.")
        if (!bookingJson(b).optBoolean("canMove")) throw Refused(409, "That booking can't be moved any more.")
        val start = runCatching { LocalDateTime.of(LocalDate.parse(c.text("date")), LocalTime.parse(c.text("time"))) }
            .getOrElse { throw Refused(400, "Pick a date (yyyy-mm-dd) and a time (hh:mm).") }
        if (!start.isAfter(LocalDateTime.now())) throw Refused(400, "That time has passed. Pick a later one.")
        val t = tenant(b.optInt("tenantId")) ?: JSONObject()
        val end = start.plusMinutes(minutesOf(b).toLong())
        val hours = hoursOn(t, start.toLocalDate())
            ?: throw Refused(409, "${t.optString("name")} is closed that day.")
        if (start.toLocalTime() < LocalTime.parse(hours.getString("from")) || end.toLocalDate() != start.toLocalDate() || end.toLocalTime() > LocalTime.parse(hours.getString("to")))
            throw Refused(409, "${t.optString("name")} is open ${hours.getString("from")}–${hours.getString("to")} that day.")
        val clash = list("bookings").firstOrNull { o ->
            o !== b && o.optInt("tenantId") == b.optInt("tenantId") && o.optInt("staffId") == b.optInt("staffId") && o.optString("status") !in CLOSED &&
                startOf(o) < end && start < startOf(o).plusMinutes(minutesOf(o).toLong())
        }
        if (clash != null) throw Refused(409, "That time is taken. Pick another.",
            JSONObject().put("clash", JSONObject().put("at", "${clash.getString("date")}T${clash.getString("time")}").put("minutes", minutesOf(clash))))
        val block = blocksOn(b.optInt("tenantId"), start.toLocalDate().toString(), b.optInt("staffId")).firstOrNull {
            LocalTime.parse(it.getString("from")) < end.toLocalTime() && start.toLocalTime() < LocalTime.parse(it.getString("to"))
        }
        if (block != null) throw Refused(409, "That time is blocked. Pick another.")
        b.put("date", c.text("date")).put("time", c.text("time"))
        JSONObject().put("booking", bookingJson(b)).put("message", "Moved to ${start.format(CLIENT_WHEN)}.")
    }
}
