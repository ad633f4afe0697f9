/*
 * Holds the signed-in user's profile and permission flags, built from a JSON object by from. The
 * derived properties read role and tenant to decide team, owner and reception status.
 */
package com.draledex.app

import org.json.JSONObject

/** Who is signed in. */
data class Me(
    val loggedIn: Boolean,
    val id: Int? = null,
    val name: String? = null,
    val email: String? = null,
    val role: String? = null,
    val avatar: String? = null,
    val tenant: Tenant? = null,
    val features: Features? = null,
    val badge: Int = 0,
    val uiPalette: String? = null,
    val canTill: Boolean = false,
) {
    /**
     * Any tenant object in the JSON makes the user a team member, whatever the role.
     */
    val isTeam get() = tenant != null
    /**
     * For roleLabel, an owner whose tenant type is "salon" shows "Business owner" and any other
     * owner, even with no tenant, shows "Artist"; a null or unknown role shows "Client".
     */
    val isOwner get() = role == "owner"
    val isReception get() = role == "reception"

    /** Display label for the user's role. */
    val roleLabel: String get() = when (role) {
        "owner" -> if (tenant?.type == "salon") "Business owner" else "Artist"
        "reception" -> "Reception"
        "staff" -> "Staff"
        else -> "Client"
    }

    companion object {
        /**
         * Shared logged-out instance; every other field keeps its default, so badge is 0 and
         * canTill is false.
         */
        val signedOut = Me(loggedIn = false)

        /**
         * A missing loggedIn key reads as false and a missing badge as 0; tenant and features stay
         * null unless their keys hold JSON objects.
         */
        fun from(o: JSONObject) = Me(
            loggedIn = o.optBoolean("loggedIn"),
            id = o.intOrNull("id"),
            name = o.str("name"),
            email = o.str("email"),
            role = o.str("role"),
            avatar = o.str("avatar"),
            tenant = o.optJSONObject("tenant")?.let(Tenant::from),
            features = o.optJSONObject("features")?.let(Features::from),
            badge = o.optInt("badge", 0),
            uiPalette = o.str("uiPalette"),
            canTill = o.optBoolean("canTill", false),
        )
    }
}
