/*
 * Immutable money entry record, with amounts stored as integer cents.
 */
package com.draledex.app

/**
 * Receipt fields default to null, so callers can omit them.
 */
data class MoneyItem(
    val at: String, val kind: String, val label: String, val dir: String,
    val cents: Int, val tipCents: Int, val who: String, val detail: String,
    val note: String, val bookingId: Int?, val expenseId: Int?,
    val receiptKind: String? = null, val receiptId: Int? = null, val receiptUrl: String? = null,
)
