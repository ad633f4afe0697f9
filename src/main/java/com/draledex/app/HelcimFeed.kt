/*
 * Builds a Helcim feed from a JSON object by reading each field with org.json's opt getters, so a
 * missing number comes out as 0 and a missing flag as false. The nested batches and transactions
 * arrays are turned element by element into HelcimBatch and HelcimTx values through the toList
 * helper.
 */
package com.draledex.app

import org.json.JSONObject

/**
 * Helcim payments feed: totals in cents, match counts, batches and transactions.
 */
data class HelcimFeed(
    val connected: Boolean = false,
    val ok: Boolean = false,
    val error: String? = null,
    val inCents: Int = 0,
    val outCents: Int = 0,
    val matched: Int = 0,
    val unmatched: Int = 0,
    val capped: Boolean = false,
    val batches: List<HelcimBatch> = emptyList(),
    val transactions: List<HelcimTx> = emptyList(),
) {
    companion object {
        /**
         * Absent scalar keys fall back to defaults rather than failing, so an object with no
         * totals gives inCents and outCents of 0.
         */
        fun from(o: JSONObject) = HelcimFeed(
            connected = o.optBoolean("connected"),
            ok = o.optBoolean("ok"),
            error = o.str("error"),
            inCents = o.optInt("inCents"),
            outCents = o.optInt("outCents"),
            matched = o.optInt("matched"),
            unmatched = o.optInt("unmatched"),
            capped = o.optBoolean("capped"),
            batches = toList(o.optJSONArray("batches")) { HelcimBatch(it.optInt("number"), it.optString("opened"), it.str("closed"), it.optBoolean("settled"), it.optInt("netCents")) },
            transactions = toList(o.optJSONArray("transactions")) {
                // Card and holder become empty strings when absent. Dir, matchKind and bookingId
                // stay nullable, so callers must check those three.
                HelcimTx(
                    id = it.optString("id"), at = it.optString("at"), kind = it.optString("kind"), dir = it.str("dir"),
                    cents = it.optInt("cents"), card = it.str("card").orEmpty(), holder = it.str("holder").orEmpty(),
                    matched = it.optBoolean("matched"), matchKind = it.str("matchKind"), bookingId = it.intOrNull("bookingId"),
                )
            },
        )
    }
}
