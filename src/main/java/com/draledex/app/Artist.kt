/*
 * Turns one artist JSON object into a summary with location, images, starting price in cents,
 * category names and rating.
 */
package com.draledex.app

import org.json.JSONObject

/**
 * An artist summary parsed from JSON; cover/avatar are URLs (or null).
 */
data class Artist(
    val id: Int,
    val slug: String,
    val name: String,
    val city: String? = null,
    val state: String? = null,
    val cover: String? = null,
    val avatar: String? = null,
    val fromCents: Int? = null,
    val categories: List<String> = emptyList(),
    val ratingStars: Double? = null,
    val ratingCount: Int = 0,
) {
    /**
     * Joins city and state, dropping null or blank parts: "Austin" and "TX" give "Austin, TX", a
     * city alone gives just the city, and neither gives an empty string.
     */
    val place: String
        get() = listOfNotNull(city, state).filter { it.isNotBlank() }.joinToString(", ")

    companion object {
        // A missing id becomes 0 and a missing slug or name becomes an empty string; with no
        // rating object, ratingStars is null and ratingCount is 0, and a missing or null stars value
        // is null too, not optDouble's NaN.
        fun from(o: JSONObject) = Artist(
            id = o.optInt("id"),
            slug = o.optString("slug"),
            name = o.optString("name"),
            city = o.str("city"),
            state = o.str("state"),
            cover = o.str("cover"),
            avatar = o.str("avatar"),
            fromCents = o.intOrNull("fromCents"),
            categories = o.optJSONArray("categories").toList { it.optString("name") },
            ratingStars = o.optJSONObject("rating")?.let { if (it.isNull("stars")) null else it.optDouble("stars") },
            ratingCount = o.optJSONObject("rating")?.optInt("count") ?: 0,
        )
    }
}
