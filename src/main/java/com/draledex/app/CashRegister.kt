/*
 * Turns one register's JSON into a CashRegister and is lenient throughout. Missing numbers become
 * 0 and missing strings become empty, except where a field is nullable. Drawer counts and cash
 * moves come from nested arrays, and card, tips and sales figures come from a nested takings
 * object.
 */
package com.draledex.app

import org.json.JSONObject

/** One register opening. All money in cents. */
data class CashRegister(
    val id: Int,
    val register: String,
    val open: Boolean,
    val openedAt: String,
    /** The opener's name. */
    val openedBy: String,
    val closedAt: String?,
    val closedBy: String,
    val startedCents: Int,
    val cashInCents: Int,
    val refundedCents: Int,
    val movedCents: Int,
    val expectedCents: Int,
    val countedCents: Int?,
    val varianceCents: Int?,
    /** Disclosure of forgotten sales, or null when absent. */
    val forgotten: String?,
    /** Per-drawer breakdown: label to morning count to end count. */
    val counts: List<Triple<String, Int, Int?>> = emptyList(),
    /** Cash moves: reason to cents. */
    val moves: List<Pair<String, Int>> = emptyList(),
    /** Card takings. */
    val cardCents: Int = 0,
    /** Tips collected. */
    val tipsCents: Int = 0,
    val sales: Int = 0,
) {
    companion object {
        fun from(o: JSONObject): CashRegister {
            // Each drawer entry becomes a label, a morning count and an end count. A missing
            // morning reads 0, and the end is null when missing or JSON null. For example,
            // {"label":"Till","morning":5000} gives ("Till", 5000, null).
            val counts = o.optJSONArray("counts")?.let { a ->
                (0 until a.length()).mapNotNull { i ->
                    a.optJSONObject(i)?.let { c ->
                        Triple(c.optString("label"), c.optInt("morning"), c.nullableInt("end"))
                    }
                }
            } ?: emptyList()
            // Non-object entries are dropped. A move missing its cents reads 0 rather than
            // failing.
            val moves = o.optJSONArray("moves")?.let { a ->
                (0 until a.length()).mapNotNull { i ->
                    a.optJSONObject(i)?.let { m -> m.optString("reason") to m.optInt("cents") }
                }
            } ?: emptyList()
            // An empty object stands in when takings is missing, so cardCents, tipsCents and sales
            // all fall back to 0.
            val takings = o.optJSONObject("takings") ?: JSONObject()
            return CashRegister(
                id = o.optInt("id"),
                register = o.optString("register", "Main register"),
                open = o.optBoolean("open"),
                openedAt = o.optString("openedAt"),
                openedBy = o.optString("openedBy"),
                closedAt = if (o.isNull("closedAt")) null else o.optString("closedAt"),
                closedBy = o.optString("closedBy"),
                startedCents = o.optInt("startedCents"),
                cashInCents = o.optInt("cashInCents"),
                refundedCents = o.optInt("refundedCents"),
                movedCents = o.optInt("movedCents"),
                expectedCents = o.optInt("expectedCents"),
                countedCents = o.nullableInt("countedCents"),
                varianceCents = o.nullableInt("varianceCents"),
                forgotten = if (o.isNull("forgotten") || !o.has("forgotten")) null
                else o.optString("forgotten"),
                counts = counts,
                moves = moves,
                cardCents = takings.optInt("cardCents"),
                tipsCents = takings.optInt("tipsCents"),
                sales = takings.optInt("sales"),
            )
        }

        /** Null when the key is absent or JSON null. */
        private fun JSONObject.nullableInt(k: String): Int? =
            if (isNull(k) || !has(k)) null else optInt(k)
    }
}
