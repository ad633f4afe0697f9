/*
 * Immutable record of one section: key, label, note, two flags.
 */
package com.draledex.app

data class AIReadSection(
    val key: String,
    val label: String,
    val note: String,
    val read: Boolean,
    val platformOff: Boolean,
)
