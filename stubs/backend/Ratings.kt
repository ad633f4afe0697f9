/*
 * The stand-in's ratings and reviews: a shop's ratings page (its reviews' average, the finished
 * visits whose client it has not rated yet, the clients it has rated) and a client's (the average
 * of the shops' ratings of them, kept / no-show / late-cancelled bookings, their finished visits
 * with their reviews); a shop rating a client, a client reviewing a visit; the shop's reviews with
 * replies, and reports. Reviews are kept under "reviews" ({bookingId, stars, comment, staffId,
 * reply, repliedAt, date}), the shops' ratings of clients under "clientRatings" ({bookingId, stars,
 * note}), reports under "reports"; the rest is read from the bookings.
 */
package com.draledex.standin

import java.time.LocalDate
import org.json.JSONArray
import org.json.JSONObject

private val REASONS = setOf("spam", "harassment", "hate", "sexual", "violence", "fake", "other")

private fun Backend.booking(id: Int) = list("bookings").firstOrNull { it.optInt("id") == id }
private fun Backend.reviewOf(bookingId: Int) = list("reviews").firstOrNull { it.optInt("bookingId") == bookingId }
private fun Backend.ratingOf(bookingId: Int) = list("clientRatings").firstOrNull { it.optInt("bookingId") == bookingId }

/** A finished visit: marked completed and not in the future. */
private fun finished(b: JSONObject) = b.optString("status") == "completed" && b.optString("date") <= LocalDate.now().toString()

/** The bookings of shop [tid] that have a review, newest visit first. */
private fun Backend.reviewsOf(tid: Int) = list("reviews").mapNotNull { r -> booking(r.optInt("bookingId"))?.takeIf { it.optInt("tenantId") == tid }?.let { r to it } }
    .sortedByDescending { (_, b) -> b.optString("date") + b.optString("time") }

private fun average(stars: List<Int>): Any = if (stars.isEmpty()) JSONObject.NULL else stars.average()

/** A review as the app's Review reads it. */
private fun Backend.reviewJson(r: JSONObject, b: JSONObject): JSONObject {
    val visit = shopBookingJson(b)
    return JSONObject().put("id", r.optInt("id")).put("reviewableId", r.optInt("id")).put("stars", r.optInt("stars"))
        .put("comment", r.optString("comment")).put("client", visit.getJSONObject("customer").optString("name"))
        .put("artist", nameOf(r.optInt("staffId")) ?: "").put("when", visit.optString("when")).put("service", visit.optString("service"))
        .put("reply", r.optString("reply")).put("repliedAt", r.optString("repliedAt")).put("date", r.optString("date"))
}

/** The shop's reviews page: stats, per-artist cards and the reviews. */
private fun Backend.reviewsPage(tid: Int): JSONObject {
    val all = reviewsOf(tid)
    val artists = all.map { it.first }.filter { it.optInt("staffId") != 0 }.groupBy { it.optInt("staffId") }
        .map { (id, rs) -> JSONObject().put("name", nameOf(id)).put("stars", rs.map { it.optInt("stars") }.average()).put("count", rs.size) }
    return JSONObject().put("average", average(all.map { it.first.optInt("stars") })).put("count", all.size)
        .put("artists", JSONArray(artists)).put("reviews", JSONArray(all.map { (r, b) -> reviewJson(r, b) }))
        .put("awaitingReply", all.count { it.first.optString("reply").isEmpty() })
}

/** The shop's side of the ratings page. */
private fun Backend.shopRatings(tid: Int): JSONObject {
    val all = reviewsOf(tid)
    val done = list("bookings").filter { it.optInt("tenantId") == tid && finished(it) }.sortedByDescending { it.optString("date") }
    fun visit(b: JSONObject) = shopBookingJson(b).let { v ->
        JSONObject().put("bookingId", b.optInt("id")).put("client", v.getJSONObject("customer").optString("name"))
            .put("service", v.optString("service")).put("when", v.optString("when"))
    }
    return JSONObject().put("side", "shop")
        .put("received", JSONObject().put("average", average(all.map { it.first.optInt("stars") })).put("count", all.size)
            .put("reviews", JSONArray(all.map { (r, b) -> reviewJson(r, b) })))
        .put("waiting", JSONArray(done.filter { ratingOf(it.optInt("id")) == null }.map { visit(it) }))
        .put("given", JSONArray(done.mapNotNull { b -> ratingOf(b.optInt("id"))?.let { r -> visit(b).put("stars", r.optInt("stars")).put("note", r.optString("note")) } }))
}

/** The client's side of the ratings page. */
private fun Backend.clientRatings(me: Int): JSONObject {
    val mine = list("bookings").filter { it.optInt("clientId") == me }
    val rated = mine.mapNotNull { ratingOf(it.optInt("id"))?.optInt("stars") }
    val visits = mine.filter { finished(it) }.sortedByDescending { it.optString("date") }.map { b ->
        val v = shopBookingJson(b)
        val r = reviewOf(b.optInt("id"))
        JSONObject().put("bookingId", b.optInt("id")).put("service", v.optString("service")).put("when", v.optString("when"))
            .put("shop", tenant(b.optInt("tenantId"))?.optString("name")).put("stars", r?.optInt("stars") ?: JSONObject.NULL)
            .put("comment", r?.optString("comment") ?: "").put("staffId", r?.opt("staffId") ?: JSONObject.NULL).put("reply", r?.optString("reply") ?: "")
            .put("team", JSONArray(team(b.optInt("tenantId")).map { JSONObject().put("id", it.optInt("id")).put("name", it.optString("name")) }))
    }
    return JSONObject().put("side", "client").put("visits", JSONArray(visits))
        .put("reliability", JSONObject().put("average", average(rated)).put("count", rated.size))
        .put("standing", JSONObject().put("kept", mine.count { it.optString("status") == "completed" })
            .put("no_shows", mine.count { it.optString("status") == "no_show" })
            .put("late_cancels", mine.count { it.optString("status") == "cancelled" && it.optBoolean("late") }))
}

private fun Call.stars(): Int = args.optInt("stars").takeIf { it in 1..5 } ?: throw Refused(400, "Pick from one to five stars.")

/** Registers ratings, rateClient, leaveReview, reviews, reply and report. */
internal fun Backend.ratingsRoutes() {
    route("ratings") { c -> tenant(c.me().optInt("tenantId"))?.let { shopRatings(it.optInt("id")) } ?: clientRatings(c.me().optInt("id")) }
    route("rateClient") { c ->
        val t = c.shop()
        val b = booking(c.args.optInt("bookingId"))?.takeIf { it.optInt("tenantId") == t.optInt("id") } ?: throw Refused(404, "That visit isn't one of yours.")
        if (!finished(b)) throw Refused(400, "You can rate a client once the visit is finished.")
        if (ratingOf(b.optInt("id")) != null) throw Refused(409, "You have already rated this visit.")
        add("clientRatings", JSONObject().put("bookingId", b.optInt("id")).put("stars", c.stars()).put("note", c.text("note")))
        JSONObject().put("message", "Rating saved.")
    }
    route("leaveReview") { c ->
        val me = c.me()
        val b = booking(c.args.optInt("bookingId"))?.takeIf { it.optInt("clientId") == me.optInt("id") } ?: throw Refused(404, "That visit isn't one of yours.")
        if (!finished(b)) throw Refused(400, "You can review a visit once it is finished.")
        val stars = c.stars()
        val staff = c.args.optInt("staffId")
        if (staff != 0 && team(b.optInt("tenantId")).none { it.optInt("id") == staff }) throw Refused(400, "That person isn't on the shop's team.")
        val old = reviewOf(b.optInt("id"))
        (old ?: add("reviews", JSONObject().put("bookingId", b.optInt("id")).put("reply", "").put("date", LocalDate.now().toString())))
            .put("stars", stars).put("comment", c.text("comment")).put("staffId", staff)
        JSONObject().put("message", if (old == null) "Thanks for the review!" else "Review updated.")
    }
    route("reviews") { c -> reviewsPage(c.shop().optInt("id")) }
    route("reply") { c ->
        val tid = c.shop().optInt("id")
        val r = reviewsOf(tid).firstOrNull { it.first.optInt("id") == c.args.optInt("id") }?.first ?: throw Refused(404, "That review isn't one of yours.")
        val text = c.text("text")
        if (text.length > 600) throw Refused(400, "A reply can be up to 600 characters.")
        r.put("reply", text).put("repliedAt", if (text.isEmpty()) "" else LocalDate.now().toString())
        reviewsPage(tid)
    }
    route("report") { c ->
        val me = c.me()
        if (c.text("reason") !in REASONS) throw Refused(400, "Pick a reason for the report.")
        if (c.text("kind") == "review" && list("reviews").none { it.optInt("id") == c.args.optInt("id") }) throw Refused(404, "That review no longer exists.")
        add("reports", JSONObject().put("kind", c.text("kind")).put("itemId", c.args.optInt("id")).put("reason", c.text("reason"))
            .put("details", c.text("details")).put("by", me.optInt("id")))
        JSONObject().put("message", "Thanks. We will look at this ${c.text("kind")} and act on it if it breaks the rules.")
    }
}
