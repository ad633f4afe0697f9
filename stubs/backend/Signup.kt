/*
 * The stand-in's sign-up calls: the trade list, and signUp, which makes a client account or the
 * owner of a new business (with its trades and the main one) from the form's answers. A social
 * sign-up redeems the sign-in page's handoff and ties that provider identity to the new account.
 * New accounts are kept for the run, so they can sign in again with their password or provider.
 */
package com.draledex.standin

import org.json.JSONArray
import org.json.JSONObject

/** Registers tradeCategories and signUp. */
internal fun Backend.signupRoutes() {
    route("tradeCategories") { JSONObject().put("trades", JSONArray(list("trades"))) }
    route("signUp") { c ->
        val customer = c.text("account") == "customer"
        val email = c.text("email").lowercase()
        val token = c.text("idToken")
        val cats = c.args.optJSONArray("categories").texts()
        if (c.text("name").isEmpty()) throw Refused(400, "Please enter your name.")
        if ("@" !in email) throw Refused(400, "Please enter a valid email address.")
        if (list("accounts").any { it.optString("email").lowercase() == email }) throw Refused(409, "An account with that email already exists. Sign in instead.")
        // A social sign-up brings a handoff in place of a password; it is spent only once the account exists.
        val social = if (token.isEmpty()) null else handoffs[token] ?: throw Refused(400, "That sign-in has expired. Please try again.")
        if (social != null && byProvider(social.getString("provider"), social.getString("identity")) != null)
            throw Refused(409, "That ${social.getString("provider")} account already has an account here. Sign in with it instead.")
        if (social == null && c.args.optString("password").length < 8) throw Refused(400, "Choose a password of at least 8 characters.")
        if (!customer && c.text("business").isEmpty()) throw Refused(400, "Please enter your business name.")
        if (!customer && cats.isEmpty()) throw Refused(400, "Pick at least one trade.")
        val tenant = if (customer) null else {
            val plan = data.getJSONObject("freePlan")
            val base = c.text("business").lowercase().filter { it.isLetterOrDigit() }.ifEmpty { "shop" }
            val slug = generateSequence(1) { it + 1 }.map { if (it == 1) base else "$base$it" }.first { s -> list("tenants").none { it.optString("slug") == s } }
            // The main trade is the first one picked, in the trade list's order.
            val main = list("trades").map { it.optString("slug") }.firstOrNull { it in cats } ?: cats.first()
            add("tenants", JSONObject().put("slug", slug).put("name", c.text("business")).put("type", c.text("type"))
                .put("planName", plan.optString("planName")).put("features", JSONObject(plan.getJSONObject("features").toString()))
                .put("hours", JSONArray()).put("services", JSONArray()).put("categories", JSONArray(cats)).put("mainCategory", main))
        }
        val account = JSONObject().put("name", c.text("name")).put("email", email)
            .put("role", if (customer) JSONObject.NULL else "owner").put("tenantId", tenant?.optInt("id") ?: JSONObject.NULL)
            .put("providers", JSONObject().apply { social?.let { put(it.getString("provider"), it.getString("identity")) } })
        if (social == null) account.put("password", c.args.optString("password")) else handoffs.remove(token)
        signIn(c, add("accounts", account), true)
    }
}
