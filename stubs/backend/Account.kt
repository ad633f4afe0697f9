/*
 * The stand-in's Account calls: the account's palette, the team behind the "Clock in & notes" row,
 * the sign-in methods connected to the account, and the assistant's settings (the platform's part
 * from the seed's "assistant", the shop's switches and read-sections kept on its tenant).
 */
package com.draledex.standin

import org.json.JSONArray
import org.json.JSONObject

/** The signed-in account's tenant, or a 403 for an account that is not a team's. */
private fun Backend.tenantOf(me: JSONObject, what: String): JSONObject =
    tenant(me.optInt("tenantId")) ?: throw Refused(403, "Only a business has $what.")

/** (apple, google): which providers [account] is tied to. */
internal fun linked(account: JSONObject): JSONObject {
    val p = account.optJSONObject("providers") ?: JSONObject()
    return JSONObject().put("apple", p.has("apple")).put("google", p.has("google"))
}

/** The assistant's settings as the app's AISettings reads them, for tenant [t]. */
private fun Backend.assistantOf(t: JSONObject): JSONObject {
    val platform = data.getJSONObject("assistant")
    val mine = t.optJSONObject("assistant") ?: JSONObject()
    val switches = mine.optJSONObject("switches") ?: JSONObject()
    val read = mine.optJSONObject("read") ?: JSONObject()
    val sections = JSONArray()
    platform.getJSONArray("sections").objects().forEach { s ->
        sections.put(JSONObject(s.toString()).put("read", read.optBoolean(s.getString("key"), true)))
    }
    val days = listOf("Sun", "Mon", "Tue", "Wed", "Thu", "Fri", "Sat")
    val hours = t.getJSONArray("hours").objects()
        .joinToString(", ") { "${days[it.getInt("day") % 7]} ${it.getString("from")}–${it.getString("to")}" }
    val services = t.getJSONArray("services").objects()
        .filter { it.optBoolean("active", true) }
        .joinToString(", ") { "${it.getString("name")} $${it.getInt("priceCents") / 100} (${it.getInt("minutes")} min)" }
    val facts = "Business: ${t.getString("name")}\nWhere: ${t.optString("city")}, ${t.optString("state")}\nOpen: $hours\nServices: $services"
    return JSONObject()
        .put("switches", JSONObject().apply { for (k in SWITCHES) put(k, switches.optBoolean(k, true)) })
        .put("platform", platform.getJSONObject("platform"))
        .put("never", platform.getJSONArray("never"))
        .put("sections", sections)
        .put("facts", facts)
        .put("platformFacts", platform.getString("platformFacts"))
}

private val SWITCHES = listOf("autoReply", "booking", "assistant", "diary")

internal fun Backend.accountRoutes() {
    route("setPalette") { c ->
        val me = c.me()
        val key = c.text("palette")
        if (key !in listOf("blue", "pink", "grey")) throw Refused(400, "Pick Blue, Pink or Grey.")
        me.put("uiPalette", key)
        JSONObject().put("ok", true)
    }
    route("team") { c ->
        val t = tenantOf(c.me(), "a team")
        val members = list("accounts").filter { it.optInt("tenantId") == t.optInt("id") }
        val team = JSONArray()
        members.forEach { a ->
            team.put(JSONObject().put("id", a.optInt("id")).put("name", a.optString("name")).put("email", a.opt("email"))
                .put("role", a.opt("role")).put("active", a.optBoolean("active", true)).put("avatar", a.opt("avatar") ?: JSONObject.NULL))
        }
        val seats = JSONObject().put("used", members.count { it.optBoolean("active", true) })
            .put("max", t.optJSONObject("features")?.opt("maxStaff") ?: JSONObject.NULL)
            .put("planName", t.opt("planName")).put("nextSeatCents", data.optJSONObject("seatPrices")?.optInt(t.optString("planName")) ?: 0)
        JSONObject().put("team", team).put("seats", seats)
    }
    route("linkedProviders") { c -> linked(c.me()) }
    route("unlinkSocial") { c ->
        val me = c.me()
        me.optJSONObject("providers")?.remove(c.text("provider"))
        linked(me)
    }
    route("aiSettings") { c -> assistantOf(tenantOf(c.me(), "an assistant")) }
    route("saveAISettings") { c ->
        val me = c.me()
        val t = tenantOf(me, "an assistant")
        if (me.optString("role") != "owner") throw Refused(403, "Only the owner can change the assistant.")
        val mine = t.optJSONObject("assistant") ?: JSONObject().also { t.put("assistant", it) }
        val sw = c.args.optJSONObject("switches") ?: JSONObject()
        val keys = data.getJSONObject("assistant").getJSONArray("sections").objects().map { it.getString("key") }
        val sections = c.args.optJSONObject("sections") ?: JSONObject()
        // Only the switches and sections the stand-in knows are kept; the rest of the request is ignored.
        mine.put("switches", JSONObject().apply { for (k in SWITCHES) put(k, sw.optBoolean(k, true)) })
        mine.put("read", JSONObject().apply { for (k in keys) put(k, sections.optBoolean(k, true)) })
        assistantOf(t)
    }
}
