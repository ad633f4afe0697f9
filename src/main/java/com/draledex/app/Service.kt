/*
 * Holds one bookable service with its price, duration, buffer, hands-free timing, add-on flag,
 * options and category, and builds it from a JSON object through from.
 */
package com.draledex.app

import org.json.JSONObject

data class Service(
    val id: Int,
    val name: String,
    val description: String?,
    val priceCents: Int,
    val minutes: Int,
    val active: Boolean = true,
    val bufferMinutes: Int? = null,
    val handsFreeAt: Int = 0,
    val handsFreeMinutes: Int = 0,
    val isAddOn: Boolean = false,
    val options: List<ServiceOption> = emptyList(),
    val category: String = "",
    val image: String? = null,
) {
    /**
     * Computed on each read from priceCents, so it always follows the stored cents value.
     */
    val price get() = money(priceCents)
    companion object {
        // Arguments are positional, so their order must match the constructor's. Missing numeric
        // keys become 0, missing name or category become empty strings, and a missing active key
        // counts as true.
        fun from(o: JSONObject) = Service(
            o.optInt("id"), o.optString("name"), o.str("description"),
            o.optInt("priceCents"), o.optInt("minutes"),
            o.optBoolean("active", true), o.intOrNull("bufferMinutes"),
            o.optInt("handsFreeAt"), o.optInt("handsFreeMinutes"),
            o.optBoolean("isAddOn"),
            o.optJSONArray("options").toList { ServiceOption.from(it) },
            o.optString("category"), o.str("image")
        )
    }
}
