/*
 * Holds one page of the network as an immutable value parsed from JSON by from. Two display
 * strings are derived on every read: place from city and state, and pageUrl from url or slug.
 */
package com.draledex.app

import org.json.JSONObject

/**
 * One site/page in the artist's network.
 *
 * @param image thumbnail, may be null. @param planName is the plan tier,
 *   distinct from [type].
 */
data class Tenant(
    val id: Int,
    val slug: String,
    val name: String,
    val type: String? = null,
    val city: String? = null,
    val state: String? = null,
    val url: String? = null,
    val image: String? = null,
    val planName: String? = null,
) {
    /** "City, ST" (or whichever parts exist), blank parts skipped. */
    val place: String
        get() = listOfNotNull(city, state).filter { it.isNotBlank() }.joinToString(", ")

    /** The page's homepage; falls back to a slug-based address when [url] is missing. */
    val pageUrl: String get() = url ?: "https://pages.example/$slug"

    companion object {
        /**
         * Required fields use opt calls, so a missing id becomes 0 and a missing slug or name
         * becomes an empty string; the nullable fields go through str instead.
         */
        fun from(o: JSONObject) = Tenant(
            o.optInt("id"),
            o.optString("slug"),
            o.optString("name"),
            str(o, "type"),
            str(o, "city"),
            str(o, "state"),
            str(o, "url"),
            str(o, "image"),
            str(o, "planName"),
        )
    }
}
