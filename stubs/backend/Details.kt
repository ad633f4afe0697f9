/*
 * The stand-in's calls for "Your details" and "Delete account": the account's details (kept on
 * the account), its profile photo (stored as a file and served under the stand-in's address, which
 * is also Me's avatar), changing or setting the password, what deleting the account would remove
 * and what stands in the way, and the deletion itself, which ends the account's sessions.
 */
package com.draledex.standin

import java.time.LocalDate
import java.util.Base64
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/** The keys of the details that saveAccount keeps. */
private val DETAILS = listOf("name", "username", "email", "phone", "birthdate", "address1", "address2", "city", "state", "zip", "country")

/** The account as the app's Account reads it. */
private fun accountJson(a: JSONObject): JSONObject = JSONObject().apply {
    put("id", a.optInt("id")).put("role", a.opt("role") ?: JSONObject.NULL)
    DETAILS.forEach { put(it, if (a.isNull(it)) "" else a.optString(it)) }
    put("photo", a.opt("avatar") ?: JSONObject.NULL).put("hasPassword", !a.isNull("password"))
}

/** Another account than [me] that already uses [value] as its [key] (email or username). */
private fun Backend.taken(me: JSONObject, key: String, value: String) = value.isNotEmpty() &&
    list("accounts").any { it.optInt("id") != me.optInt("id") && it.optString(key).equals(value, ignoreCase = true) }

/** What stands in the way of deleting [me]: an owner's business with bookings still to come. */
private fun Backend.blockersOf(me: JSONObject): List<String> {
    val t = tenant(me.optInt("tenantId")) ?: return emptyList()
    if (me.optString("role") != "owner") return emptyList()
    val today = LocalDate.now()
    val upcoming = list("bookings").count {
        it.optInt("tenantId") == t.optInt("id") && it.optString("status") !in CLOSED &&
            it.has("date") && !LocalDate.parse(it.getString("date")).isBefore(today)
    }
    return if (upcoming == 0) emptyList()
    else listOf("${t.optString("name")} has $upcoming upcoming bookings. Cancel or move them before you delete your account.")
}

internal fun Backend.detailsRoutes() {
    route("account") { c -> accountJson(c.me()) }
    route("saveAccount") { c ->
        val me = c.me()
        val fields = c.args.optJSONObject("fields") ?: JSONObject()
        val v = { k: String -> fields.optString(k).trim() }
        if (fields.has("name") && v("name").isEmpty()) throw Refused(400, "Your name can't be empty.")
        if (fields.has("email") && !Regex("[^@\\s]+@[^@\\s]+\\.[^@\\s]+").matches(v("email"))) throw Refused(400, "Enter a valid email address.")
        if (fields.has("email") && taken(me, "email", v("email"))) throw Refused(409, "That email is already used by another account.")
        if (fields.has("username") && taken(me, "username", v("username"))) throw Refused(409, "That username is taken.")
        if (fields.has("birthdate") && v("birthdate").isNotEmpty() && runCatching { LocalDate.parse(v("birthdate")) }.isFailure)
            throw Refused(400, "Enter your birthdate as YYYY-MM-DD.")
        DETAILS.filter { fields.has(it) }.forEach { me.put(it, v(it)) }
        accountJson(me)
    }
    route("uploadProfilePhoto") { c ->
        val me = c.me()
        val bytes = runCatching { Base64.getDecoder().decode(c.text("photo")) }.getOrNull()
        if (bytes == null || bytes.isEmpty()) throw Refused(400, "That photo is empty.")
        // A new name for each upload, so a replaced photo is never served from a cache.
        me.put("avatar", storeFile("avatar-${me.optInt("id")}-${UUID.randomUUID()}", bytes))
        accountJson(me)
    }
    route("removeAccountPhoto") { c ->
        val me = c.me()
        dropFile(me.optString("avatar"))
        me.remove("avatar")
        accountJson(me)
    }
    route("changePassword") { c ->
        val me = c.me()
        val had = !me.isNull("password")
        if (had && me.optString("password") != c.args.optString("current")) throw Refused(403, "Your current password is incorrect.")
        if (c.args.optString("new").length < 8) throw Refused(400, "Use at least 8 characters for your new password.")
        me.put("password", c.args.optString("new"))
        JSONObject().put("message", if (had) "Password changed." else "Password changed: you can now sign in with your email and password too.")
    }
    route("deleteCheck") { c ->
        val me = c.me()
        val t = tenant(me.optInt("tenantId"))
        val blockers = blockersOf(me)
        val removes = mutableListOf("Your profile, photo and sign-in")
        if (t != null && me.optString("role") == "owner") removes += "${t.optString("name")}: its page, services and hours"
        val keeps = if (t == null) listOf("Your past bookings stay in the shops' records") else listOf("Bookings you took stay in the business's records")
        JSONObject().put("canDelete", blockers.isEmpty()).put("blockers", JSONArray(blockers))
            .put("removes", JSONArray(removes)).put("keeps", JSONArray(keeps))
            .put("needsPassword", !me.isNull("password")).put("confirmWord", "DELETE")
    }
    route("deleteAccount") { c ->
        val me = c.me()
        blockersOf(me).firstOrNull()?.let { throw Refused(409, it) }
        if (!me.isNull("password") && me.optString("password") != c.args.optString("password")) throw Refused(403, "That password is incorrect.")
        if (c.text("word").uppercase() != "DELETE") throw Refused(400, "Type DELETE to confirm.")
        data.getJSONArray("accounts").removeFirst { it.optInt("id") == me.optInt("id") }
        // An owner's business goes with the account, as deleteCheck says.
        if (me.optString("role") == "owner") data.getJSONArray("tenants").removeFirst { it.optInt("id") == me.optInt("tenantId") }
        endSessions(me.optInt("id"))
        JSONObject().put("ok", true)
    }
}
