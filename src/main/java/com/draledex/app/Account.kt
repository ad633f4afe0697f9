/*
 * Maps a JSON response to an Account, accepting the fields either wrapped under "account" or given
 * directly. Absent text fields become empty strings, and an absent id becomes zero.
 */
package com.draledex.app

import org.json.JSONObject

data class Account(
    val id: Int, val name: String, val username: String, val email: String, val phone: String,
    val birthdate: String, val address1: String, val address2: String, val city: String,
    val state: String, val zip: String, val country: String, val role: String,
    val photo: String?, val hasPassword: Boolean,
) {
    /** Whether a profile photo is set; the photo card offers to replace and remove it then. */
    val hasPhoto: Boolean get() = photo != null

    companion object {
        fun from(o: JSONObject): Account {
            // Example: {"account":{"id":5}} and {"id":5} both yield id 5.
            val obj = o.optJSONObject("account") ?: o
            // Only photo is nullable: an empty value, or the text "null" that optString can return
            // for a JSON null, becomes null. hasPassword stays true unless the key says otherwise.
            return Account(
                id          = obj.optInt("id"),
                name        = obj.optString("name"),
                username    = obj.optString("username"),
                email       = obj.optString("email"),
                phone       = obj.optString("phone"),
                birthdate   = obj.optString("birthdate"),
                address1    = obj.optString("address1"),
                address2    = obj.optString("address2"),
                city        = obj.optString("city"),
                state       = obj.optString("state"),
                zip         = obj.optString("zip"),
                country     = obj.optString("country"),
                role        = obj.optString("role"),
                photo       = obj.optString("photo").takeIf { it.isNotEmpty() && it != "null" },
                hasPassword = obj.optBoolean("hasPassword", true),
            )
        }
    }
}
