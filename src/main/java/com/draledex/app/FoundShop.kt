/*
 * Builds a shop search result from JSON, where a missing id becomes 0 and missing text fields
 * become empty strings.
 */
package com.draledex.app

import org.json.JSONObject

data class FoundShop(
    val id: Int,
    val slug: String,
    val handle: String,
    val name: String,
    val city: String,
) { companion object { fun from(o: JSONObject) = FoundShop(o.optInt("id"), o.optString("slug"), o.optString("handle"), o.optString("name"), o.optString("city")) } }
