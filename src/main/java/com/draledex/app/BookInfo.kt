/*
 * Parses the booking-page JSON into a BookInfo, reading tenant fields from a nested tenant object
 * and handing each services, packages and team entry to that type's own from parser.
 */
package com.draledex.app

import org.json.JSONObject

/** A tenant's booking details: services, packages, team and deposit. */
data class BookInfo(
    val tenantName: String,
    val slug: String,
    val services: List<BookService>,
    val packages: List<BookPackage> = emptyList(),
    val team: List<BookStaff>,
    val depositCents: Int, // 0 when there is no deposit
    val hoursSet: Boolean,
    val tenantId: Int = 0, // server tenant id
) {
    companion object {
        fun from(o: JSONObject): BookInfo {
            // A missing tenant object is replaced by an empty one, so tenantName and slug become
            // empty strings and tenantId becomes 0 rather than throwing.
            val t = o.optJSONObject("tenant") ?: JSONObject()
            // The deposit stays nullable here, so an absent deposit gives depositCents 0.
            val d = o.optJSONObject("deposit")
            // hoursSet falls back to true when the key is absent, unlike the other flags, which
            // fall back to false.
            return BookInfo(
                t.optString("name"),
                t.optString("slug"),
                o.optJSONArray("services").toList { BookService.from(it) },
                o.optJSONArray("packages").toList { BookPackage.from(it) },
                o.optJSONArray("team").toList { BookStaff.from(it) },
                d?.optInt("cents") ?: 0,
                o.optBoolean("hoursSet", true),
                t.optInt("id"),
            )
        }
    }
}
