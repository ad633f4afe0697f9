/*
 * One payment transaction in cents, where dir, matchKind and bookingId may be null.
 */
package com.draledex.app

data class HelcimTx(
    val id: String, val at: String, val kind: String, val dir: String?, val cents: Int,
    val card: String, val holder: String, val matched: Boolean, val matchKind: String?, val bookingId: Int?,
)
