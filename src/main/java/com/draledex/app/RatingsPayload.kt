/*
 * Turns one JSON object into an immutable ratings page model. The companion's from reads three
 * nested sections ("received", "reliability" and "standing") plus the top-level "given", "waiting"
 * and "visits" arrays. Each array element is mapped into the matching nested data class. Missing
 * keys fall back to org.json's opt defaults.
 */
package com.draledex.app

import org.json.JSONObject

/** The ratings page: what this side has received, what it has given or still owes, and its standing. */
data class RatingsPayload(
    val side: String,                  // "shop" for the shop side
    val receivedAverage: Double?,
    val receivedCount: Int,
    val reviews: List<Review>,
    val given: List<GivenMark>,        // marks already given
    val waiting: List<WaitingVisit>,   // past visits not yet rated
    val reliabilityAverage: Double?,
    val reliabilityCount: Int,
    val kept: Int,
    val noShows: Int,
    val lateCancels: Int,
    val visits: List<RatedVisit>,      // past visits, with any rating left on each
) {
    /**
     * True only when side is exactly "shop", case-sensitive; any other value, including a missing
     * side, gives false.
     */
    val isShop get() = side == "shop"

    /** One mark (stars and its note) already given for a booking. */
    data class GivenMark(val bookingId: Int, val stars: Int, val note: String, val client: String, val service: String, val whenText: String)
    /** One past visit plus how it was rated. [stars] is null until it has been marked; [staffId] is 0 when absent. */
    data class RatedVisit(val bookingId: Int, val service: String, val whenText: String, val shop: String, val stars: Int?, val comment: String, val staffId: Int, val reply: String, val team: List<TeamMate>)
    /** One past visit still waiting for a mark. */
    data class WaitingVisit(val bookingId: Int, val client: String, val service: String, val whenText: String)
    /** One member of a shop's team. */
    data class TeamMate(val id: Int, val name: String)

    companion object {
        /**
         * Each average is read through isNull first, so a missing key or a JSON null becomes
         * Kotlin null rather than optDouble's NaN. Counts and standing tallies default to 0
         * through optInt.
         */
        fun from(o: JSONObject): RatingsPayload {
            // Substituting an empty object when a section is absent lets every read below return
            // its default instead of failing on null.
            val r = o.optJSONObject("received") ?: JSONObject()
            val rel = o.optJSONObject("reliability") ?: JSONObject()
            val st = o.optJSONObject("standing") ?: JSONObject()
            // JSON "when" fills whenText, and standing uses snake_case keys. For a visit with
            // {"stars":null,"staffId":null}, stars stays null (not yet marked) while staffId
            // becomes 0.
            return RatingsPayload(
                side = o.optString("side"),
                receivedAverage = if (r.isNull("average")) null else r.optDouble("average"),
                receivedCount = r.optInt("count"),
                reviews = r.optJSONArray("reviews").toList { Review.from(it) },
                given = o.optJSONArray("given").toList { GivenMark(it.optInt("bookingId"), it.optInt("stars"), it.optString("note"), it.optString("client"), it.optString("service"), it.optString("when")) },
                waiting = o.optJSONArray("waiting").toList { WaitingVisit(it.optInt("bookingId"), it.optString("client"), it.optString("service"), it.optString("when")) },
                reliabilityAverage = if (rel.isNull("average")) null else rel.optDouble("average"),
                reliabilityCount = rel.optInt("count"),
                kept = st.optInt("kept"),
                noShows = st.optInt("no_shows"),
                lateCancels = st.optInt("late_cancels"),
                visits = o.optJSONArray("visits").toList { v ->
                    RatedVisit(v.optInt("bookingId"), v.optString("service"), v.optString("when"), v.optString("shop"), if (v.isNull("stars")) null else v.optInt("stars"), v.optString("comment"), if (v.isNull("staffId")) 0 else v.optInt("staffId"), v.optString("reply"), v.optJSONArray("team").toList { m -> TeamMate(m.optInt("id"), m.optString("name")) })
                },
            )
        }
    }
}
