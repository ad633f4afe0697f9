/*
 * Parses one artist's review summary, where count defaults to 0. The isNull check comes first
 * because optDouble alone would turn an absent stars value into NaN.
 */
package com.draledex.app

import org.json.JSONObject

/** Per-artist review summary. stars is null when the value is missing or null. */
data class ArtistRating(val name: String, val stars: Double?, val count: Int) {
    companion object {
        fun from(o: JSONObject) = ArtistRating(
            name = o.optString("name"),
            stars = if (o.isNull("stars")) null else o.optDouble("stars"),
            count = o.optInt("count"),
        )
    }
}
