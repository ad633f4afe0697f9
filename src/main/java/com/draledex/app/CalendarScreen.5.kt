/*
 * Calendar-backed helpers: shiftIso parses, moves by whole days, then formats through isoOf.
 */
package com.draledex.app

import java.util.Calendar

// Helpers that build and shift ISO (yyyy-MM-dd) date strings.

fun isoToday(): String = isoOf(Calendar.getInstance())

// Returns the date `days` away from `iso`; a string that isn't three dash-separated parts comes back unchanged.
fun shiftIso(iso: String, days: Int): String {
    // Non-numeric parts become 0 instead of failing.
    val parts = iso.split("-").map { it.toIntOrNull() ?: 0 }
    val c = Calendar.getInstance()
    if (parts.size == 3) {
        c.set(parts[0], parts[1] - 1, parts[2])
        // Calendar carries overflow across months and years, e.g. 2024-12-31 plus 1 gives
        // 2025-01-01.
        c.add(Calendar.DAY_OF_MONTH, days)
        return isoOf(c)
    }
    return iso
}

/**
 * Calendar months are zero-based, so +1 here undoes the -1 applied when parsing.
 */
private fun isoOf(c: Calendar): String =
    "%04d-%02d-%02d".format(c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH))
