/*
 * The stand-in's Money calls: the owner's money in and out for a period, added up from the data at
 * the moment of the call (payments on the shop's bookings, the till's sales and refunds and the
 * cash moved in or out of its registers, and the expenses), the card reader's activity
 * ("cardPayments") for a connected shop with the batches it pays into the bank, expenses added and
 * removed, receipts emailed, and the cash registers ("registers": their opening float, sales,
 * moves and count) with what each should hold.
 * Entries are dated by "date" or "inDays" (days from today) and "time"; a payment without its own
 * date takes its booking's.
 */
package com.draledex.standin

import java.math.BigDecimal
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

/** The day of [o] (its date or days from today), else [fallback]. */
private fun dayOf(o: JSONObject, fallback: String? = null): String = when {
    o.has("date") -> o.optString("date")
    o.has("inDays") -> LocalDate.now().plusDays(o.optLong("inDays")).toString()
    else -> fallback ?: LocalDate.now().toString()
}

/** "yyyy-MM-dd HH:mm:ss" of [day] at [time] (HH:mm). */
private fun stamp(day: String, time: String?) = "$day ${time?.takeIf { it.isNotEmpty() } ?: "00:00"}:00"

/** The first and last day of [preset] and its label. */
private fun period(preset: String): Triple<LocalDate, LocalDate, String> {
    val today = LocalDate.now()
    val month = DateTimeFormatter.ofPattern("MMMM yyyy", Locale.US)
    return when (preset) {
        "week" -> today.with(DayOfWeek.MONDAY).let { Triple(it, it.plusDays(6), "Week of " + it.format(DateTimeFormatter.ofPattern("MMM d", Locale.US))) }
        "month" -> today.withDayOfMonth(1).let { Triple(it, it.plusMonths(1).minusDays(1), it.format(month)) }
        "last-month" -> today.withDayOfMonth(1).minusMonths(1).let { Triple(it, it.plusMonths(1).minusDays(1), it.format(month)) }
        "year" -> today.withDayOfYear(1).let { Triple(it, it.plusYears(1).minusDays(1), today.year.toString()) }
        else -> throw Refused(400, "Unknown period.")
    }
}

private fun Call.owner(): JSONObject {
    val t = shop()
    if (me().optString("role") != "owner") throw Refused(403, "Only the owner can see the money.")
    return t
}

/** The name and email of the client of [b] (an account or a walk-in contact). */
private fun Backend.clientOf(o: JSONObject): Pair<String, String> {
    val a = clientAccount(o)
    val c = o.optJSONObject("customer") ?: JSONObject()
    return (a?.optString("name") ?: c.optString("name")) to (a?.optString("email") ?: c.optString("email"))
}

/** The payments on [tid]'s bookings, each with its booking. */
private fun Backend.payments(tid: Int) = list("payments").mapNotNull { p ->
    list("bookings").firstOrNull { it.optInt("id") == p.optInt("bookingId") && it.optInt("tenantId") == tid }?.let { p to it }
}

/** The registers of [tid]. */
private fun Backend.registersOf(tid: Int) = list("registers").filter { it.optInt("tenantId") == tid }

/** Every sale of [tid]'s registers with its register's day. */
private fun Backend.sales(tid: Int) = registersOf(tid)
    .flatMap { r -> r.optJSONArray("sales").objects().map { it to dayOf(r) } }

/** The receipt's reference and address of [kind] [id]. */
private fun Backend.receiptUrl(ref: String) = "https://${data.optString("payHost")}/receipt/$ref"

/** A register as CashRegister reads it: what it started with, took and moved, what it should hold and what was counted. */
private fun Backend.registerJson(r: JSONObject): JSONObject {
    val day = dayOf(r)
    val sales = r.optJSONArray("sales").objects()
    val cash = sales.filter { it.optString("method") == "cash" }
    val cashIn = cash.filter { it.optInt("cents") > 0 }.sumOf { it.optInt("cents") }
    val refunded = -cash.filter { it.optInt("cents") < 0 }.sumOf { it.optInt("cents") }
    val moves = r.optJSONArray("moves").objects()
    val moved = moves.sumOf { it.optInt("cents") }
    val expected = r.optInt("startedCents") + cashIn - refunded + moved
    val counts = r.optJSONArray("counts").objects()
    // Counted once every drawer has its end count.
    val counted = if (counts.isNotEmpty() && counts.all { it.has("end") }) counts.sumOf { it.optInt("end") } else null
    val open = !r.has("closed")
    val hours = hoursOn(tenant(r.optInt("tenantId")), LocalDate.now())
    val forgotten = when {
        !open -> null
        day < LocalDate.now().toString() -> "old"
        hours != null && LocalDateTime.now().toLocalTime().toString() > hours.optString("to") -> "late"
        else -> null
    }
    return JSONObject().put("id", r.optInt("id")).put("register", r.optString("register", "Main register")).put("open", open)
        .put("openedAt", stamp(day, r.optString("opened"))).put("openedBy", nameOf(r.optInt("openedBy")).orEmpty())
        .put("closedAt", if (open) JSONObject.NULL else stamp(day, r.optString("closed"))).put("closedBy", nameOf(r.optInt("closedBy")).orEmpty())
        .put("startedCents", r.optInt("startedCents")).put("cashInCents", cashIn).put("refundedCents", refunded)
        .put("movedCents", moved).put("expectedCents", expected).put("countedCents", counted ?: JSONObject.NULL)
        .put("varianceCents", counted?.minus(expected) ?: JSONObject.NULL).put("forgotten", forgotten ?: JSONObject.NULL)
        .put("counts", JSONArray(counts.map { JSONObject().put("label", it.optString("label")).put("morning", it.optInt("morning")).put("end", it.opt("end") ?: JSONObject.NULL) }))
        .put("moves", JSONArray(moves.map { JSONObject().put("reason", it.optString("reason")).put("cents", it.optInt("cents")) }))
        .put("takings", JSONObject().put("cardCents", sales.filter { it.optString("method") == "card" }.sumOf { it.optInt("cents") })
            .put("tipsCents", sales.sumOf { it.optInt("tipCents") }).put("sales", cash.count { it.optInt("cents") > 0 }))
}

/** Registers the Money page's and the cash register's calls. */
internal fun Backend.moneyRoutes() {
    route("money") { c ->
        val t = c.owner()
        val tid = t.optInt("id")
        val (from, to, label) = period(c.text("preset"))
        val items = mutableListOf<JSONObject>()
        fun item(at: String, kind: String, label: String, cents: Int, who: String = "", detail: String = "", note: String = "") =
            JSONObject().put("at", at).put("kind", kind).put("label", label).put("dir", if (cents < 0) "out" else "in")
                .put("cents", Math.abs(cents)).put("who", who).put("detail", detail).put("note", note).also { items += it }
        val kinds = mapOf("deposit" to "Deposits", "card" to "Card payments", "machine" to "Card machine", "fee" to "Fees",
            "sale" to "Till sales", "refund" to "Refunds", "cash" to "Cash in or out by hand", "expense" to "Expenses")
        payments(tid).forEach { (p, b) ->
            val (who, _) = clientOf(b)
            val svc = bookedOf(b).optString("service")
            item(stamp(dayOf(p, b.optString("date")), p.optString("time", b.optString("time"))), p.optString("kind"),
                kinds[p.optString("kind")]?.removeSuffix("s") ?: "Payment", p.optInt("cents"), who, svc)
                .put("bookingId", b.optInt("id")).put("receiptKind", "payment").put("receiptId", p.optInt("id")).put("receiptUrl", receiptUrl("P-${p.optInt("id")}"))
        }
        sales(tid).forEach { (s, day) ->
            val kind = if (s.optInt("cents") < 0) "refund" else "sale"
            item(stamp(day, s.optString("time")), kind, if (kind == "sale") "Till sale" else "Refund", s.optInt("cents"), clientOf(s).first,
                s.optString("label") + " · " + s.optString("method")).put("tipCents", s.optInt("tipCents"))
                .put("receiptKind", "sale").put("receiptId", s.optInt("id")).put("receiptUrl", receiptUrl("S-${s.optInt("id")}"))
        }
        registersOf(tid).forEach { r ->
            r.optJSONArray("moves").objects().forEach { m ->
                item(stamp(dayOf(r), m.optString("time")), "cash", if (m.optInt("cents") < 0) "Cash taken out" else "Cash put in",
                    m.optInt("cents"), nameOf(m.optInt("by")).orEmpty(), r.optString("register"), m.optString("reason"))
            }
        }
        val cats = data.optJSONArray("expenseCategories").objects()
        list("expenses").filter { it.optInt("tenantId") == tid }.forEach { e ->
            val cat = cats.firstOrNull { it.optString("key") == e.optString("category") }
            item(stamp(dayOf(e), e.optString("time")), "expense", cat?.optString("label") ?: "Expense", -e.optInt("cents"), note = e.optString("note"))
                .put("expenseId", e.optInt("id")).put("category", e.optString("category"))
        }
        val inPeriod = items.filter { it.optString("at").take(10) in from.toString()..to.toString() }.sortedByDescending { it.optString("at") }
        val sum = { dir: String -> inPeriod.filter { it.optString("dir") == dir }.sumOf { it.optInt("cents") } }
        val byKind = inPeriod.groupBy { it.optString("kind") to it.optString("dir") }.map { (k, l) ->
            JSONObject().put("key", k.first).put("label", kinds[k.first]).put("dir", k.second).put("cents", l.sumOf { it.optInt("cents") }).put("count", l.size)
        }
        val byCategory = inPeriod.filter { it.has("expenseId") }.groupBy { it.optString("category") }.map { (k, l) ->
            JSONObject().put("key", k).put("label", l.first().optString("label")).put("cents", l.sumOf { it.optInt("cents") }).put("count", l.size)
        }
        JSONObject().put("period", JSONObject().put("label", label).put("preset", c.text("preset")))
            .put("summary", JSONObject().put("inCents", sum("in")).put("outCents", sum("out")).put("netCents", sum("in") - sum("out"))
                .put("tipsCents", inPeriod.sumOf { it.optInt("tipCents") }).put("count", inPeriod.size).put("truncated", false)
                .put("byKind", JSONArray(byKind)).put("byCategory", JSONArray(byCategory)))
            .put("items", JSONArray(inPeriod)).put("categories", JSONArray(cats)).put("helcimConnected", t.optBoolean("cardPayments"))
    }
    route("moneyHelcim") { c ->
        val t = c.owner()
        if (!t.optBoolean("cardPayments")) return@route JSONObject().put("connected", false).put("ok", false).put("error", "No card reader account is connected.")
        if (t.optBoolean("cardReaderDown")) throw Refused(502, "The card reader service didn't answer. Try again in a minute.")
        val (from, to, _) = period(c.text("preset"))
        val txs = list("cardPayments").filter { it.optInt("tenantId") == t.optInt("id") }
            .map { it to stamp(dayOf(it), it.optString("when")) }.filter { it.second.take(10) in from.toString()..to.toString() }
        val dirOf = { p: JSONObject -> if (p.optString("kind") == "refund") "out" else "in" }
        val paid = txs.filter { dirOf(it.first) == "in" }
        // A day's card payments go to the bank as one batch, numbered from the shop's first day, settled once the day is over.
        val days = list("cardPayments").filter { it.optInt("tenantId") == t.optInt("id") }.map { dayOf(it) }.distinct().sorted()
        val batches = txs.groupBy { dayOf(it.first) }.toSortedMap(reverseOrder()).map { (day, l) ->
            val settled = day < LocalDate.now().toString()
            JSONObject().put("number", days.indexOf(day) + 1).put("opened", l.minOf { it.second }).put("closed", if (settled) stamp(day, "23:59") else JSONObject.NULL)
                .put("settled", settled).put("netCents", l.sumOf { (p, _) -> if (dirOf(p) == "out") -p.optInt("cents") else p.optInt("cents") })
        }
        JSONObject().put("connected", true).put("ok", true)
            .put("inCents", paid.sumOf { it.first.optInt("cents") }).put("outCents", txs.filter { dirOf(it.first) == "out" }.sumOf { it.first.optInt("cents") })
            .put("matched", paid.count { it.first.optInt("bookingId") != 0 }).put("unmatched", paid.count { it.first.optInt("bookingId") == 0 })
            .put("capped", false).put("batches", JSONArray(batches))
            .put("transactions", JSONArray(txs.sortedByDescending { it.second }.map { (p, at) ->
                JSONObject().put("id", p.optString("id")).put("at", at).put("kind", p.optString("kind", "payment")).put("dir", dirOf(p))
                    .put("cents", p.optInt("cents")).put("card", p.optString("card")).put("holder", p.optString("holder"))
                    .put("matched", p.optInt("bookingId") != 0).put("bookingId", p.optInt("bookingId").takeIf { it != 0 } ?: JSONObject.NULL)
            }))
    }
    route("addExpense") { c ->
        val t = c.owner()
        val date = c.date("date")
        if (data.optJSONArray("expenseCategories").objects().none { it.optString("key") == c.text("category") }) throw Refused(400, "Pick what the expense was for.")
        val amount = c.text("amount").removePrefix("$").toBigDecimalOrNull()
        if (amount == null || amount <= BigDecimal.ZERO || amount.scale() > 2) throw Refused(400, "Enter the amount in dollars and cents, above $0.")
        add("expenses", JSONObject().put("tenantId", t.optInt("id")).put("date", date.toString()).put("category", c.text("category"))
            .put("cents", amount.movePointRight(2).toInt()).put("note", c.text("note")))
        JSONObject().put("ok", true)
    }
    route("deleteMoneyExpense") { c ->
        val t = c.owner()
        data.optJSONArray("expenses").removeFirst { e -> e.optInt("id") == c.args.optInt("expenseId") && e.optInt("tenantId") == t.optInt("id") }
            ?: throw Refused(404, "That expense is already gone.")
        JSONObject().put("ok", true)
    }
    route("sendReceipt") { c ->
        val tid = c.owner().optInt("id")
        val id = c.args.optInt("id")
        val (entry, client, cents) = when (c.text("kind")) {
            "payment" -> payments(tid).firstOrNull { it.first.optInt("id") == id }?.let { (p, b) -> Triple(p, clientOf(b), p.optInt("cents")) }
            "sale" -> sales(tid).firstOrNull { it.first.optInt("id") == id }?.let { (s, _) -> Triple(s, clientOf(s), s.optInt("cents")) }
            else -> null
        } ?: throw Refused(404, "There is no such receipt.")
        if (client.second.isBlank()) throw Refused(400, "${client.first.ifEmpty { "This client" }} has no email address to send it to.")
        val ref = (if (c.text("kind") == "payment") "P-" else "S-") + id
        entry.put("receiptSentAt", LocalDateTime.now().toString())
        JSONObject().put("ref", ref).put("url", receiptUrl(ref)).put("email", client.second).put("sentAt", entry.optString("receiptSentAt"))
            .put("totalCents", cents).put("message", "Receipt $ref sent to ${client.second}.")
    }
    route("cashRegisters") { c ->
        c.needsDesk()
        val t = c.shop()
        val mine = registersOf(t.optInt("id")).map { registerJson(it) }
        JSONObject().put("open", JSONArray(mine.filter { it.optBoolean("open") }))
            .put("past", JSONArray(mine.filter { !it.optBoolean("open") }.sortedByDescending { it.optString("closedAt") }))
            .put("blind", t.optBoolean("blindCount"))
    }
    route("cashRegister") { c ->
        c.needsDesk()
        val r = list("registers").firstOrNull { it.optInt("id") == c.args.optInt("id") && it.optInt("tenantId") == c.shop().optInt("id") }
            ?: throw Refused(404, "That register isn't here.")
        registerJson(r)
    }
}
