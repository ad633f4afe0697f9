/*
 * Holds one variant of a service with its own price, duration, optional fill days and open flag,
 * read from JSON.
 */
package com.draledex.app

import org.json.JSONObject

data class ServiceOption(
    val id: Int,
    val name: String,
    val priceCents: Int,
    val minutes: Int,
    val fillDays: Int? = null,
    val open: Boolean = true,
    val why: String = "",
) {
    companion object {
        /**
         * A missing open key counts as true, and why becomes an empty string when str yields null.
         */
        fun from(o: JSONObject) = ServiceOption(
            o.optInt("id"), o.optString("name"),
            o.optInt("priceCents"), o.optInt("minutes"),
            o.intOrNull("fillDays"), o.optBoolean("open", true),
            o.str("why") ?: ""
        )
    }
}
