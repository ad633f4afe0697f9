/*
 * Pairs an amount owed, in whole cents, with its display label.
 */
package com.draledex.app

data class FeeDue(
    val cents: Int,
    val label: String,
    /** What the client agreed to when booking, e.g. "a 24-hour cancellation notice". */
    val agreedWording: String = "",
)
