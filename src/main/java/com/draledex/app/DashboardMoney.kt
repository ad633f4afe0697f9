package com.draledex.app

/** This range's money snapshot. */
data class DashboardMoney(
    val label: String,
    val inCents: Int,
    val outCents: Int,
    val netCents: Int,
    val count: Int,
    val hasExpenses: Boolean,
    /** Comparison to the previous period — null inPct when missing. */
    val inPrevCents: Int = 0,
    val inPct: Int? = null,
    val prevLabel: String = "",
    val story: String = "",
)
