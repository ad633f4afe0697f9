/*
 * Turns one review JSON object into a Review, with defaults for absent keys.
 */
package com.draledex.app

import org.json.JSONObject

data class Review(
    val id: Int, val stars: Int, val comment: String, val client: String,
    val artist: String, val whenText: String, val reply: String, val repliedAt: String,
    val isPublic: Boolean,
    // The visit's service, its date (yyyy-MM-dd...) and the id a report of this review names.
    val service: String = "", val date: String = "", val reviewableId: Int = 0,
) {
    val hasReply get() = reply.isNotEmpty()

    companion object {
        // A missing or empty client becomes "A client", the JSON key "when" fills whenText, and
        // public defaults to true when absent.
        fun from(o: JSONObject) = Review(
            o.optInt("id"), o.optInt("stars"), o.optString("comment"),
            o.optString("client").ifEmpty { "A client" }, o.optString("artist"),
            o.optString("when"), o.optString("reply"), o.optString("repliedAt"),
            o.optBoolean("public", true),
            o.optString("service"), o.optString("date"), o.optInt("reviewableId"),
        )
    }
}
