/*
 * The stand-in's business profile calls: the signed-in team's profile (details, types, trades
 * against the trade list, location types, links, photos) with its week of opening hours; saving
 * the profile and the hours (kept on the tenant: the session's Me and the booking page's free
 * times read them; day 1 = Monday); the profile and cover photos, kept as files of the run and
 * served at the addresses given. Only the owner changes the profile.
 */
package com.draledex.standin

import org.json.JSONArray
import org.json.JSONObject

private val DAYS = listOf("Monday", "Tuesday", "Wednesday", "Thursday", "Friday", "Saturday", "Sunday")
private val PHOTO_KEYS = mapOf("avatar" to "image", "cover" to "cover")
private val TEXTS = listOf("name", "bio", "phone", "email", "address", "city", "state", "zipcode", "website", "instagram", "facebook", "tiktok")


/** The signed-in account's tenant; for a change, only its owner's. */
private fun Backend.business(c: Call, change: Boolean = false): JSONObject {
    val me = c.me()
    val t = tenant(me.optInt("tenantId")) ?: throw Refused(403, "Only a business has a profile.")
    if (change && me.optString("role") != "owner") throw Refused(403, "Only the owner can change the business profile.")
    return t
}

/** The tenant's trades by slug: the seed keeps {slug, name}, a sign-up plain slugs. */
private fun tradesOf(t: JSONObject) = t.optJSONArray("categories").items().map { if (it is JSONObject) it.optString("slug") else it.toString() }

/** What the app's ProfilePayload reads for tenant [t]. */
private fun Backend.profileOf(t: JSONObject): JSONObject {
    val mine = tradesOf(t)
    val names = list("trades").associate { it.optString("slug") to it.optString("name") } +
        t.optJSONArray("categories").items().filterIsInstance<JSONObject>().filter { it.optString("slug") !in list("trades").map { x -> x.optString("slug") } }
            .associate { it.optString("slug") to it.optString("name") }
    val profile = JSONObject().put("slug", t.optString("slug")).put("url", t.opt("url") ?: JSONObject.NULL).put("type", t.optString("type"))
        .put("businessTypes", t.optJSONArray("businessTypes") ?: JSONArray().put(if (t.optString("type") == "salon") "painter" else "self_employed"))
        .put("mainCategory", t.optString("mainCategory").ifEmpty { mine.firstOrNull().orEmpty() })
        .put("categories", JSONArray(names.map { (slug, name) -> JSONObject().put("slug", slug).put("name", name).put("on", slug in mine) }))
        .put("locationTypes", t.optJSONArray("locationTypes") ?: JSONArray().put("studio"))
        .put("avatar", t.opt("image") ?: JSONObject.NULL).put("cover", t.opt("cover") ?: JSONObject.NULL)
    TEXTS.forEach { profile.put(it, t.optString(it)) }
    val open = t.optJSONArray("hours").objects().associateBy { it.optInt("day") }
    val hours = JSONArray((1..7).map { d ->
        JSONObject().put("day", d).put("label", DAYS[d - 1]).put("open", d in open)
            .put("from", open[d]?.optString("from") ?: "").put("to", open[d]?.optString("to") ?: "")
    })
    return JSONObject().put("profile", profile).put("hours", hours)
}

internal fun Backend.profileRoutes() {
    route("profile") { c -> profileOf(business(c)) }
    route("saveProfile") { c ->
        val t = business(c, change = true)
        val cats = c.args.optJSONArray("categories").texts()
        if (c.text("name").isEmpty()) throw Refused(400, "Please enter your business name.")
        if (c.text("email").isNotEmpty() && "@" !in c.text("email")) throw Refused(400, "Please enter a valid email address.")
        if (cats.isEmpty()) throw Refused(400, "Pick at least one trade.")
        val names = list("trades").associate { it.optString("slug") to it.optString("name") } +
            t.optJSONArray("categories").items().filterIsInstance<JSONObject>().associate { it.optString("slug") to it.optString("name") }
        TEXTS.forEach { t.put(it, c.text(it)) }
        t.put("categories", JSONArray(cats.map { JSONObject().put("slug", it).put("name", names[it] ?: it) }))
        t.put("mainCategory", c.text("mainCategory").takeIf { it in cats } ?: cats.first())
        c.args.optJSONArray("businessTypes")?.takeIf { it.length() > 0 }?.let { t.put("businessTypes", it) }
        c.args.optJSONArray("locationTypes")?.takeIf { it.length() > 0 }?.let { t.put("locationTypes", it) }
        profileOf(t)
    }
    route("saveHours") { c ->
        val t = business(c, change = true)
        val days = c.args.optJSONArray("hours").objects().filter { it.optBoolean("open") }
        days.forEach { d ->
            val from = d.optString("from"); val to = d.optString("to")
            val ok = listOf(from, to).all { Regex("([01]\\d|2[0-3]):[0-5]\\d").matches(it) }
            if (!ok || from >= to) throw Refused(400, "${DAYS.getOrElse(d.optInt("day") - 1) { "That day" }}: give the hours as 09:00 to 17:00, opening before closing.")
        }
        t.put("hours", JSONArray(days.sortedBy { it.optInt("day") }.map { JSONObject().put("day", it.optInt("day")).put("from", it.optString("from")).put("to", it.optString("to")) }))
        profileOf(t)
    }
    route("setBusinessPhoto") { c ->
        val t = business(c, change = true)
        val key = PHOTO_KEYS[c.text("kind")] ?: throw Refused(400, "Pick a profile or a cover photo.")
        if (c.text("bytes").isEmpty()) throw Refused(400, "That photo could not be read.")
        t.put(key, keepFile(c.text("bytes")))
        profileOf(t)
    }
    route("removeBusinessPhoto") { c ->
        val t = business(c, change = true)
        t.remove(PHOTO_KEYS[c.text("kind")] ?: throw Refused(400, "Pick a profile or a cover photo."))
        profileOf(t)
    }
}
