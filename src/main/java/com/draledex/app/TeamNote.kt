/*
 * Builds an immutable TeamNote from one JSON object through the companion's from, and derives
 * nothing beyond the keys it reads.
 */
package com.draledex.app

import org.json.JSONObject

/**
 * A note on the team: body, who wrote it, a relative time text and a fresh flag.
 */
data class TeamNote(
    val id: Int,
    val body: String,
    val pinned: Boolean,
    val author: String,
    val authorId: Int,
    val whenText: String,  // JSON key is "when"
    val fresh: Boolean,
) {
    companion object {
        /**
         * Absent keys never throw; they default to 0, false or an empty string.
         */
        fun from(o: JSONObject) = TeamNote(
            o.optInt("id"),
            o.optString("body"),
            o.optBoolean("pinned"),
            o.optString("author"),
            o.optInt("authorId"),
            o.optString("when"),
            o.optBoolean("fresh"),
        )
    }
}
