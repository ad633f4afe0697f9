/*
 * Builds the Cash screen model from a JSON object, parsing each open and past register through
 * CashRegister.from; a missing blind flag reads as false.
 */
package com.draledex.app

import org.json.JSONObject

/** The Cash screen's overview: what's open now and the registers past. */
data class CashOverview(
    val open: List<CashRegister>,
    val past: List<CashRegister>,
    /** True when counts are blind. */
    val blind: Boolean,
) {
    companion object {
        fun from(o: JSONObject): CashOverview = CashOverview(
            open = fromList(o, "open"),
            past = fromList(o, "past"),
            blind = o.optBoolean("blind"),
        )

        /**
         * Returns an empty list when the key is missing or isn't an array, so a response without
         * past registers still parses.
         */
        private fun fromList(o: JSONObject, key: String): List<CashRegister> {
            val arr = o.optJSONArray(key) ?: return emptyList()
            // Array entries that aren't objects are skipped, so the result can be shorter than the
            // JSON array.
            return (0 until arr.length()).mapNotNull { i -> arr.optJSONObject(i)?.let(CashRegister::from) }
        }
    }
}
