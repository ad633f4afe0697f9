/*
 * Parses the reviews summary, building the artist ratings and the reviews through their own from
 * methods.
 */
package com.draledex.app

import org.json.JSONObject

data class ReviewsPayload(
    val average: Double?, val count: Int,
    val artists: List<ArtistRating>, val reviews: List<Review>,
    val awaitingReply: Int,            // reviews that still need an artist reply
) {
    companion object {
        /**
         * average stays null when the key is absent or JSON null, rather than becoming NaN from
         * optDouble.
         */
        fun from(o: JSONObject) = ReviewsPayload(
            if (o.isNull("average")) null else o.optDouble("average"),
            o.optInt("count"),
            o.optJSONArray("artists").toList { ArtistRating.from(it) },
            o.optJSONArray("reviews").toList { Review.from(it) },
            o.optInt("awaitingReply"),
        )
    }
}
