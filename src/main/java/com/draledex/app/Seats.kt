/*
 * Describes team seat usage against an optional plan cap, parsed from an optional JSON object.
 */
package com.draledex.app

import org.json.JSONObject

data class Seats(val used: Int, val max: Int?, val planName: String?, val nextSeatCents: Int) {
    /**
     * A null max means there is no cap, so isFull is never true then.
     */
    val isFull get() = max != null && used >= max
    val nextSeatNote get() = if (nextSeatCents > 0)
        "Adding another person adds ${money(nextSeatCents)}/month to your plan." else null
    companion object {
        fun from(o: JSONObject?) = if (o != null) Seats(
            o.optInt("used"), if (!o.isNull("max")) o.optInt("max") else null,
            o.str("planName"), o.optInt("nextSeatCents"),
        ) else null
    }
}
