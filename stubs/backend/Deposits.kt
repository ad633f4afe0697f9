/*
 * No-show protection: the owner's deposit settings (kept on the tenant under "deposit", with the
 * keys DepositSettings reads), their save, what no-shows have cost the shop, and the deposit the
 * booking page asks of a client. A deposit is asked unless the mode is "off": of every client when
 * requireForBook, else of a client whose no-shows (at this shop for "own", anywhere for "network")
 * reach the strike threshold. The plan's "deposits" feature allows the settings, its "autoCharge"
 * lets a no-show be charged.
 */
package com.draledex.standin

import org.json.JSONObject

private val MODES = listOf("off", "own", "network")

private fun JSONObject.feature(key: String) = optJSONObject("features")?.optBoolean(key) ?: false

/** The signed-in owner's shop, or a 403. */
private fun Backend.depositOwner(c: Call): JSONObject {
    val me = c.me()
    val t = tenant(me.optInt("tenantId"))
    if (t == null || me.optString("role") != "owner") throw Refused(403, "Only the owner can set no-show protection.")
    return t
}

/** The deposit that shop [t] asks of [client] (an account, or null when signed out), in cents; 0 for none. */
internal fun Backend.depositAsked(t: JSONObject, client: JSONObject?): Int {
    val d = t.optJSONObject("deposit") ?: return 0
    val mode = d.optString("mode", "off")
    if (mode == "off" || !t.feature("deposits")) return 0
    if (d.optBoolean("requireForBook")) return d.optInt("amountCents")
    val strikes = list("bookings").count {
        client != null && it.optInt("clientId") == client.optInt("id") && it.optString("status") == "no_show" &&
            (mode == "network" || it.optInt("tenantId") == t.optInt("id"))
    }
    return if (strikes >= d.optInt("strikeThreshold", 1)) d.optInt("amountCents") else 0
}

/** What DepositPayload reads for shop [t]. */
private fun Backend.depositPayload(t: JSONObject): JSONObject {
    val settings = JSONObject((t.optJSONObject("deposit") ?: JSONObject()).toString())
    settings.put("enabled", settings.optString("mode", "off") != "off")
    val mine = list("bookings").filter { it.optInt("tenantId") == t.optInt("id") }
    val lost = mine.filter { it.optString("status") == "no_show" }
    val held = mine.count { b -> b.optString("status") !in CLOSED &&
        list("payments").any { it.optInt("bookingId") == b.optInt("id") && it.optString("kind") == "deposit" } }
    return JSONObject().put("settings", settings).put("allowed", t.feature("deposits")).put("canCharge", t.feature("autoCharge"))
        .put("lost", JSONObject().put("count", lost.size).put("cents", lost.sumOf { priceOf(it) })).put("heldNow", held)
}

internal fun Backend.depositsRoutes() {
    route("deposits") { c -> depositPayload(depositOwner(c)) }
    route("depositSave") { c ->
        val t = depositOwner(c)
        if (!t.feature("deposits")) throw Refused(403, "This feature requires a paid plan.")
        val s = c.args.optJSONObject("settings") ?: JSONObject()
        val cents = s.optInt("amount_cents", -1)
        if (cents !in 0..100000) throw Refused(400, "Deposit amount must be between $0 and $1,000.")
        val mode = s.optString("mode")
        if (mode !in MODES) throw Refused(400, "Pick who gets asked.")
        t.put("deposit", (t.optJSONObject("deposit") ?: JSONObject()).put("mode", mode).put("amountCents", cents)
            .put("requireForBook", s.optBoolean("require_for_book")).put("policy", s.optString("policy").trim())
            .put("tier", s.optString("tier", "risk")).put("holdRisky", s.optBoolean("hold_risky"))
            .put("strikeThreshold", s.optInt("strike_threshold", 1).coerceIn(1, 5))
            .put("autoChargeOnNoShow", s.optBoolean("auto_charge_on_no_show") && t.feature("autoCharge"))
            .put("preferSaveWhenDeclined", s.optBoolean("prefer_save_when_declined"))
            .put("noticeText", s.optString("notice_text").trim()))
        depositPayload(t)
    }
}
