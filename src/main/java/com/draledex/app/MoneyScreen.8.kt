/*
 * Formats raw values for display, turning cent amounts into unsigned US dollar strings and
 * database-style timestamps into short month-day labels.
 */
package com.draledex.app

import java.text.NumberFormat
import java.text.SimpleDateFormat
import java.util.Locale
import kotlin.math.abs

private val usd: NumberFormat = NumberFormat.getCurrencyInstance(Locale.US)

// Formats an amount in cents as US dollars; the sign is dropped.
private fun dollars(cents: Int): String = usd.format(abs(cents) / 100.0)

// Turns a "yyyy-MM-dd HH:mm:ss" timestamp into "MMM d", falling back to the raw date part.
private fun shortDate(s: String): String = try {
    // take(19) trims anything after the seconds, such as fractional digits, before parsing.
    val d = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).parse(s.take(19))
    // If parsing fails, the first ten characters, the date part, are shown instead.
    if (d != null) SimpleDateFormat("MMM d", Locale.US).format(d) else s.take(10)
} catch (e: Exception) { s.take(10) }
