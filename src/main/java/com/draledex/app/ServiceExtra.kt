/*
 * Holds an extra's id, name, price in cents and minutes, read from JSON, where missing numbers
 * become 0.
 */
package com.draledex.app

import org.json.JSONObject

data class ServiceExtra(
    val id: Int,
    val name: String,
    val priceCents: Int,
    val minutes: Int,
) {
    companion object {
        fun from(o: JSONObject) = ServiceExtra(
            o.optInt("id"), o.optString("name"),
            o.optInt("priceCents"), o.optInt("minutes"))
    }
}
