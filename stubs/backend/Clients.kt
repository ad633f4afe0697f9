/*
 * The stand-in's calls for the team's Clients tab: the client book (search by name or phone, a
 * group as filter, the groups and the totals) and one client's record with their visits. The book
 * is built from the shop's bookings (an account's by clientId, a walk-in's by the booking's
 * customer) and the shop's imported clients; only the owner and reception see it.
 */
package com.draledex.standin

import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

private val DAY = DateTimeFormatter.ofPattern("d MMM yyyy", Locale.ENGLISH)

/** The groups of the book: key, label, what sets them apart, and who is in them. */
private val GROUPS = listOf<Triple<String, String, Pair<String, (JSONObject) -> Boolean>>>(
    Triple("regular", "Regulars", "Two visits or more" to { c -> c.optInt("visits") >= 2 }),
    Triple("new", "New", "One visit or none yet" to { c -> c.optInt("visits") < 2 }),
    Triple("noshow", "No-shows", "Missed a booking" to { c -> c.optInt("noShows") > 0 }),
)

/** Who a booking is for: the client's account, else the walk-in customer it names. */
private fun Backend.personOf(b: JSONObject): JSONObject =
    clientAccount(b)
        ?.let { JSONObject().put("name", it.optString("name")).put("email", it.optString("email")).put("phone", it.optString("phone")).put("registered", true) }
        ?: JSONObject((b.optJSONObject("customer") ?: JSONObject()).toString())

/** The list row's key: the e-mail, else name and phone (as the app's ClientSummary.key). */
private fun keyOf(p: JSONObject) = p.optString("email").ifEmpty { p.optString("name") + "|" + p.optString("phone") }

/** The signed-in owner's or reception's shop, or a 403. */
private fun Backend.bookOwner(c: Call): JSONObject {
    val me = c.me()
    if (me.optString("role") !in listOf("owner", "reception")) throw Refused(403, "Only the owner or reception can see the clients.")
    return tenant(me.optInt("tenantId")) ?: throw Refused(403, "Only a business has clients.")
}

/** The whole book of shop [t]: each client with their record's counts and their visits (bookings). */
private fun Backend.bookOf(t: JSONObject): List<Pair<JSONObject, List<JSONObject>>> {
    val people = linkedMapOf<String, Pair<JSONObject, MutableList<JSONObject>>>()
    t.optJSONArray("clients").objects().forEach { people[keyOf(it)] = JSONObject(it.toString()) to mutableListOf() }
    list("bookings").filter { it.optInt("tenantId") == t.optInt("id") }.forEach { b ->
        val p = personOf(b)
        people.getOrPut(keyOf(p)) { p to mutableListOf() }.second += b
    }
    val now = LocalDateTime.now()
    return people.values.map { (p, visits) ->
        val kept = visits.filter { it.optString("status") !in listOf("cancelled", "rejected") }
        val done = visits.filter { it.optString("status") == "completed" }
        val next = kept.filter { startOf(it).isAfter(now) && it.optString("status") != "no_show" }.minByOrNull { startOf(it) }
        p.put("visits", kept.size).put("completed", done.size)
            .put("noShows", visits.count { it.optString("status") == "no_show" }).put("cancelled", visits.count { it.optString("status") == "cancelled" })
            .put("spentCents", done.sumOf { priceOf(it) })
            .put("lastVisit", done.maxByOrNull { startOf(it) }?.let { startOf(it).format(DAY) } ?: "")
            .put("nextVisit", next?.let { startOf(it).format(DAY) } ?: "")
        p.put("strikes", p.optInt("noShows")).put("registered", p.optBoolean("registered"))
            .put("groups", JSONArray(GROUPS.filter { (_, _, g) -> g.second(p) }.map { it.first }))
        p to visits.sortedByDescending { startOf(it) }
    }
}

internal fun Backend.clientsRoutes() {
    route("clients") { c ->
        val book = bookOf(bookOwner(c)).map { it.first }
        val q = c.text("query").lowercase()
        val digits = q.filter { it.isDigit() }
        val filter = c.text("filter")
        // A name matches by its letters, a phone by its digits, whatever the spacing or signs.
        val shown = book.filter { p ->
            (q.isEmpty() || p.optString("name").lowercase().contains(q) || (digits.isNotEmpty() && p.optString("phone").filter { it.isDigit() }.contains(digits))) &&
                (filter.isEmpty() || filter == "all" || (0 until p.getJSONArray("groups").length()).any { p.getJSONArray("groups").getString(it) == filter })
        }.sortedBy { it.optString("name").lowercase() }
        // The totals and the groups' counts are the whole book's, whatever is searched.
        val totals = JSONObject().put("people", book.size).put("repeat", book.count { it.optInt("visits") >= 2 })
            .put("upcoming", book.count { it.optString("nextVisit").isNotEmpty() }).put("visits", book.sumOf { it.optInt("visits") })
        val groups = GROUPS.map { (key, label, g) ->
            JSONObject().put("key", key).put("label", label).put("about", g.first).put("count", book.count { g.second(it) })
        }
        JSONObject().put("clients", JSONArray(shown)).put("totals", totals).put("groups", JSONArray(groups))
    }
    route("client") { c ->
        val (p, visits) = bookOf(bookOwner(c)).firstOrNull { keyOf(it.first) == c.text("key") }
            ?: throw Refused(404, "That client isn't in your book.")
        val history = visits.map { b ->
            val booked = bookedOf(b)
            JSONObject().put("id", b.optInt("id")).put("service", booked.optString("service")).put("when", startOf(b).format(CLIENT_WHEN))
                .put("status", b.optString("status")).put("priceCents", booked.optInt("priceCents"))
        }
        JSONObject().put("client", p).put("history", JSONArray(history))
    }
}
