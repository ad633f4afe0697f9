/*
 * Parses a JSON object into a ConnectedShop.
 */
package com.draledex.app

import org.json.JSONObject

data class ConnectedShop(
    val id: Int,
    val name: String,
    val city: String,
    val state: String,
) {
    companion object {
        fun from(o: JSONObject) = ConnectedShop(
            id   = o.optInt("id"),
            name = o.optString("name"),
            city = o.optString("city").takeIf { it != "null" }.orEmpty(),
            state= o.optString("state").takeIf { it != "null" }.orEmpty(),
        )
    }
}
