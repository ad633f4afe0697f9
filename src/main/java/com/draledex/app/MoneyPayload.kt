/*
 * Builds an immutable money summary from one JSON object. The period and summary sub-objects
 * supply the label, preset and totals. Their arrays, and the top-level items and categories
 * arrays, are mapped into typed lists. Any field that is absent reads as an empty string, zero or
 * false.
 */
package com.draledex.app

import org.json.JSONObject

/**
 * Amounts are whole cents. The netCents, tipsCents and count totals are taken as sent and are not
 * recomputed from items.
 */
data class MoneyPayload(
    val periodLabel: String = "",
    val preset: String = "month",
    val inCents: Int = 0,
    val outCents: Int = 0,
    val netCents: Int = 0,
    val tipsCents: Int = 0,
    val count: Int = 0,
    val truncated: Boolean = false,
    val byKind: List<MoneyKindTotal> = emptyList(),
    val byCategory: List<MoneyCategoryTotal> = emptyList(),
    val items: List<MoneyItem> = emptyList(),
    val categories: List<MoneyCategory> = emptyList(),
    val helcimConnected: Boolean = false,
) {
    companion object {
        fun from(o: JSONObject): MoneyPayload {
            // A period or summary that is missing or not an object becomes an empty JSONObject, so
            // each read below falls back to its opt default without a null check.
            val period = o.optJSONObject("period") ?: JSONObject()
            val summary = o.optJSONObject("summary") ?: JSONObject()
            return MoneyPayload(
                periodLabel = period.optString("label"),
                preset = period.optString("preset", "month"),
                inCents = summary.optInt("inCents"),
                outCents = summary.optInt("outCents"),
                netCents = summary.optInt("netCents"),
                tipsCents = summary.optInt("tipsCents"),
                count = summary.optInt("count"),
                truncated = summary.optBoolean("truncated"),
                byKind = toList(summary.optJSONArray("byKind")) {
                    MoneyKindTotal(it.optString("key"), it.optString("label"),
                        it.optString("dir"), it.optInt("cents"), it.optInt("count"))
                },
                byCategory = toList(summary.optJSONArray("byCategory")) {
                    MoneyCategoryTotal(it.optString("key"), it.optString("label"),
                        it.optInt("cents"), it.optInt("count"))
                },
                items = toList(o.optJSONArray("items")) {
                    // Missing cents or tipCents read as 0.
                    MoneyItem(
                        at = it.optString("at"),
                        kind = it.optString("kind"),
                        label = it.optString("label"),
                        dir = it.optString("dir"),
                        cents = it.optInt("cents"),
                        tipCents = it.optInt("tipCents"),
                        who = it.str("who") ?: "",
                        detail = it.str("detail") ?: "",
                        note = it.str("note") ?: "",
                        bookingId = it.intOrNull("bookingId"),
                        expenseId = it.intOrNull("expenseId"),
                        receiptKind = it.str("receiptKind"),
                        receiptId = it.intOrNull("receiptId"),
                        receiptUrl = it.str("receiptUrl"),
                    )
                },
                categories = toList(o.optJSONArray("categories")) {
                    MoneyCategory(it.optString("key"), it.optString("label"))
                },
                helcimConnected = o.optBoolean("helcimConnected"),
            )
        }
    }
}
