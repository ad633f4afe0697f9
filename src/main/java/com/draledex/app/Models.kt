/*
 * Shared booking-status set and a cents-to-dollars formatter used for display.
 */
package com.draledex.app

// =============================================================================
// Money helpers — amounts are integer CENTS.
// =============================================================================
/**
 * Booking statuses that count as finished.
 */
val DEAD_STATUSES = setOf("cancelled", "rejected", "completed", "no_show")

fun money(cents: Int): String {
    val dollars = cents / 100.0
    // Whole dollars drop the decimals: 1500 gives "$15", while 1550 gives "$15.50". The decimal
    // separator follows the device's default locale.
    return if (dollars == kotlin.math.floor(dollars)) "$${dollars.toInt()}" else "$%.2f".format(dollars)
}
