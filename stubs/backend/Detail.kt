/*
 * The stand-in's calls for a booking's detail: the booking as its shop or its client sees it,
 * changing it (a clash with another booking or blocked time answers 409 with "clash" unless
 * forced), deleting it, what is owed on it and charging it: the card on file ("cards"), a missed
 * deadline or no-show fee, a card-machine payment recorded against it ("cardPayments"), a request
 * to save a card; the client's cancel with its preview; and the edit form's day. Money taken is
 * kept per booking under "payments" (kind deposit, card, machine or fee).
 */
package com.draledex.standin

import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.format.DateTimeFormatter
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

private val SHOP_WHEN = DateTimeFormatter.ofPattern("EEE d MMM · HH:mm", Locale.US)

private fun cents(c: Int) = "$%.2f".format(c / 100.0)

/** The contact on the booking: as changed by the shop, else the client's account. */
private fun Backend.contact(b: JSONObject): JSONObject = bookedOf(b).getJSONObject("customer")

private fun Backend.paid(b: JSONObject, kind: String? = null) =
    list("payments").filter { it.optInt("bookingId") == b.optInt("id") && (kind == null || it.optString("kind") == kind) }.sumOf { it.optInt("cents") }
private fun Backend.feeDue(b: JSONObject) = if (b.optInt("feeCents") > 0 && paid(b, "fee") == 0) b.optInt("feeCents") else 0
private fun Backend.card(b: JSONObject) =
    list("cards").firstOrNull { b.has("clientId") && it.optInt("clientId") == b.optInt("clientId") && it.optInt("tenantId") == b.optInt("tenantId") }
private fun Backend.pay(b: JSONObject, kind: String, amount: Int) =
    add("payments", JSONObject().put("bookingId", b.optInt("id")).put("kind", kind).put("cents", amount))

/** A booking as the app's Booking reads it, for its shop ([forShop]) or its client. */
private fun Backend.detailJson(b: JSONObject, forShop: Boolean): JSONObject {
    val t = tenant(b.optInt("tenantId")) ?: JSONObject()
    val at = startOf(b)
    val mins = minutesOf(b)
    val staff = account(b.optInt("staffId"))
    val o = bookedOf(b).put("id", b.optInt("id"))
        .put("duration", if (mins >= 60) "${mins / 60} h" + (if (mins % 60 > 0) " ${mins % 60} min" else "") else "$mins min")
        .put("when", at.format(if (forShop) SHOP_WHEN else CLIENT_WHEN)).put("at", "${b.getString("date")}T${b.getString("time")}")
        .put("status", b.optString("status")).put("staffId", b.optInt("staffId")).put("staffName", staff?.optString("name"))
        .put("upcoming", at.isAfter(LocalDateTime.now())).put("depositCents", b.optInt("depositCents")).put("depositPaid", paid(b, "deposit") > 0)
        .put("feeChargedCents", paid(b, "fee"))
    if (b.optInt("quoteCents") > 0) o.put("quote", JSONObject().put("proposedCents", b.optInt("quoteCents")))
    if (forShop) {
        o.put("internalNote", b.optString("internalNote")).put("clientNotes", b.optString("notes")).put("shortRef", "DX${b.optInt("id")}")
            .put("source", if (b.has("clientId")) "online" else "manual").put("cardOnFile", card(b) != null)
        if (feeDue(b) > 0) o.put("feeDue", JSONObject().put("cents", feeDue(b)).put("label", b.optString("feeLabel", "Fee"))
            .put("agreedWording", t.optString("cancelPolicy").lowercase().ifEmpty { "your booking terms" }))
    } else {
        o.put("shopName", t.optString("name")).put("artist", JSONObject().put("name", staff?.optString("name")).put("slug", t.optString("slug")))
        // A quote waiting on the client is paid (or cancelled) on its pay page.
        if (b.optString("status") == "awaiting_quote") o.put("payUrl", "https://${data.optString("payHost")}/booking/${b.optInt("id")}?cents=${b.optInt("payCents")}")
    }
    return o
}

/** Booking [id] with whether the caller is its shop: a team member of its shop, or its client. */
private fun Backend.reach(c: Call, id: Int = c.args.optInt("id", c.args.optInt("bookingId"))): Pair<JSONObject, Boolean> {
    val me = c.me()
    val b = list("bookings").firstOrNull { it.optInt("id") == id } ?: throw Refused(404, "That booking no longer exists.")
    val shop = me.optInt("tenantId") != 0 && b.optInt("tenantId") == me.optInt("tenantId")
    if (!shop && !(b.has("clientId") && b.optInt("clientId") == me.optInt("id"))) throw Refused(404, "That booking no longer exists.")
    return b to shop
}

/** The booking [c] names, for its shop's owner or reception only. */
private fun Backend.desk(c: Call): JSONObject {
    val (b, shop) = reach(c)
    if (!shop || c.me().optString("role") !in setOf("owner", "reception")) throw Refused(403, "Only the owner or reception can do this.")
    return b
}

/** What [b] costs, what was paid and what is owed, as ChargeState reads it, with [message]. */
private fun Backend.chargeJson(b: JSONObject, message: String? = null): JSONObject {
    val t = tenant(b.optInt("tenantId")) ?: JSONObject()
    val paid = paid(b) - paid(b, "fee")
    val card = card(b)
    val live = b.optString("status") !in setOf("cancelled", "no_show")
    val due = (if (live) maxOf(0, priceOf(b) - paid) else 0) + feeDue(b)
    val email = contact(b).optString("email")
    return JSONObject().put("priceCents", priceOf(b)).put("paidCents", paid).put("dueCents", due)
        .put("depositCents", paid(b, "deposit")).put("feeDueCents", feeDue(b))
        .put("cardId", card?.optString("id")).put("cardLast4", card?.optString("last4"))
        .put("canCharge", card != null && card.optBoolean("chargeable")).put("canAskForCard", card == null && email.isNotBlank())
        .put("cardPaymentsOn", t.optBoolean("cardPayments")).put("message", message).put("booking", detailJson(b, true))
        .put("unmatched", JSONArray(list("cardPayments").filter { it.optInt("tenantId") == b.optInt("tenantId") && it.optInt("bookingId") == 0 }
            .map { JSONObject().put("id", it.optString("id")).put("cents", it.optInt("cents")).put("when", it.optString("when")).put("card", it.optString("card")) }))
}

/** What the client's cancelling [b] would mean: allowed, and whether a paid deposit is kept (under 48 hours' notice). */
private fun Backend.preview(b: JSONObject): JSONObject {
    val t = tenant(b.optInt("tenantId")) ?: JSONObject()
    val open = b.optString("status") !in CLOSED && startOf(b).isAfter(LocalDateTime.now())
    val deposit = paid(b, "deposit")
    val keep = deposit > 0 && startOf(b).isBefore(LocalDateTime.now().plusHours(48))
    val consequence = when {
        keep -> "Your ${cents(deposit)} deposit is kept."
        deposit > 0 -> "Your ${cents(deposit)} deposit is returned."
        b.optInt("quoteCents") > 0 -> "The quoted ${cents(b.optInt("quoteCents"))} is not charged."
        else -> "Nothing is charged."
    }
    return JSONObject().put("canCancel", open).put("reason", if (open) "" else "This booking is over or already called off.")
        .put("keepDeposit", keep).put("consequence", consequence).put("policy", t.optString("cancelPolicy"))
}

internal fun Backend.detailRoutes() {
    route("booking") { c -> reach(c).let { (b, shop) -> detailJson(b, shop) } }
    route("editBooking") { c ->
        val b = desk(c)
        val start = runCatching { LocalDateTime.of(LocalDate.parse(c.text("date")), LocalTime.parse(c.text("time"))) }
            .getOrElse { throw Refused(400, "Enter the day as yyyy-mm-dd and the time as hh:mm.") }
        if (c.text("name").isEmpty()) throw Refused(400, "The client's name is needed.")
        val staff = c.args.optInt("staffId").takeIf { it > 0 } ?: b.optInt("staffId")
        val from = start.toLocalTime().toSecondOfDay() / 60
        val span = from until from + minutesOf(b)
        if (!c.args.optBoolean("force")) {
            val other = list("bookings").firstOrNull { o ->
                o !== b && o.optInt("tenantId") == b.optInt("tenantId") && o.optInt("staffId") == staff && o.optString("status") !in CLOSED &&
                    o.optString("date") == start.toLocalDate().toString() && mins(o.getString("time")).let { it < span.last + 1 && span.first < it + minutesOf(o) }
            }
            val block = blocksOn(b.optInt("tenantId"), start.toLocalDate().toString(), staff)
                .firstOrNull { mins(it.getString("from")) < span.last + 1 && span.first < mins(it.getString("to")) }
            if (other != null) throw Refused(409, "${contact(other).optString("name")} is booked at ${other.getString("time")} then.",
                JSONObject().put("clash", JSONObject().put("id", other.optInt("id")).put("time", other.getString("time"))))
            if (block != null) throw Refused(409, "That time is blocked (${block.optString("title").ifEmpty { "blocked" }}, ${block.optString("from")}–${block.optString("to")}).",
                JSONObject().put("clash", JSONObject().put("blockId", block.optInt("id"))))
        }
        val moved = startOf(b) != start
        b.put("date", start.toLocalDate().toString()).put("time", c.text("time")).put("staffId", staff).put("internalNote", c.text("note"))
            .put("customer", JSONObject().put("name", c.text("name")).put("phone", c.text("phone")).put("email", c.text("email")))
        JSONObject().put("booking", detailJson(b, true)).put("message", if (moved) "Saved. They're emailed the new time." else "Saved.")
    }
    route("deleteBooking") { c ->
        val b = desk(c)
        data.getJSONArray("bookings").removeFirst { it === b }
        JSONObject().put("ok", true)
    }
    route("chargeState") { c -> chargeJson(desk(c)) }
    route("chargeCard") { c ->
        val b = desk(c)
        val card = card(b)?.takeIf { it.optBoolean("chargeable") } ?: throw Refused(409, "They have no card on file that can be charged.")
        val due = chargeJson(b).optInt("dueCents")
        if (due <= 0) throw Refused(409, "Nothing is owed on this booking.")
        if (feeDue(b) > 0) pay(b, "fee", feeDue(b))
        if (due - paid(b, "fee") > 0) pay(b, "card", due - paid(b, "fee"))
        chargeJson(b, "Charged ${cents(due)} to •••• ${card.optString("last4")}. Their receipt is on its way.")
    }
    route("chargeFee") { c ->
        val b = desk(c)
        val fee = feeDue(b).takeIf { it > 0 } ?: throw Refused(409, "No fee is due on this booking.")
        card(b)?.takeIf { it.optBoolean("chargeable") } ?: throw Refused(409, "They have no card on file that can be charged.")
        pay(b, "fee", fee)
        chargeJson(b, "Charged the ${cents(fee)} ${b.optString("feeLabel", "fee").lowercase()}.")
    }
    route("matchCardPayment") { c ->
        val b = desk(c)
        val tx = list("cardPayments").firstOrNull { it.optString("id") == c.text("cardPaymentId") && it.optInt("tenantId") == b.optInt("tenantId") && it.optInt("bookingId") == 0 }
            ?: throw Refused(409, "That payment is already recorded.")
        tx.put("bookingId", b.optInt("id"))
        pay(b, "machine", tx.optInt("cents"))
        chargeJson(b, "Recorded ${cents(tx.optInt("cents"))} taken on your card machine.")
    }
    route("askForCard") { c ->
        val b = desk(c)
        val email = contact(b).optString("email").ifBlank { throw Refused(400, "They have no email to send the link to.") }
        b.put("cardAsked", true)
        chargeJson(b, "We emailed $email a link to save a card.")
    }
    route("cancelPreview") { c -> preview(reach(c).first) }
    route("cancelBooking") { c ->
        val (b, shop) = reach(c)
        if (shop) throw Refused(403, "The client cancels here; the shop cancels from the list.")
        if (!preview(b).optBoolean("canCancel")) throw Refused(409, "This booking is over or already called off.")
        detailJson(b.put("status", "cancelled"), false)
    }
}
