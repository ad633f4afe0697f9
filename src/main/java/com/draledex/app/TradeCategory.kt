/*
 * Builds a trade category from JSON; a missing id becomes 0, a missing slug or name becomes an
 * empty string, and isOther becomes false.
 */
package com.draledex.app

import org.json.JSONObject

data class TradeCategory(
    val id: Int, val slug: String, val name: String, val isOther: Boolean = false
) {
    companion object {
        fun from(o: JSONObject) = TradeCategory(
            id = o.optInt("id"),
            slug = o.optString("slug"),
            name = o.optString("name"),
            isOther = o.optBoolean("isOther", false)
        )
    }
}
