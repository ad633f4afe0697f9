/*
 * Parses a team member from JSON and labels its role.
 */
package com.draledex.app

import org.json.JSONObject

data class TeamMember(
    val id: Int,
    val name: String,
    val email: String?,
    val role: String?,
    val active: Boolean,
    val avatar: String?,
) {
    /**
     * Only "owner" and "reception" get their own label; a null role or any other role shows as
     * Staff.
     */
    val roleLabel get() = when (role) {
        "owner" -> "Owner"
        "reception" -> "Reception"
        else -> "Staff"
    }
    val isOwner get() = role == "owner"

    companion object {
        /**
         * A missing "active" key counts as active, not false.
         */
        fun from(o: JSONObject) = TeamMember(
            id = o.optInt("id"),
            name = o.optString("name"),
            email = str(o, "email"),
            role = str(o, "role"),
            active = o.optBoolean("active", true),
            avatar = str(o, "avatar"),
        )
    }
}
