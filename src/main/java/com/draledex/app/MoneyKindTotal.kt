/*
 * Immutable per-key summary holding a cents sum and an entry count.
 */
package com.draledex.app

data class MoneyKindTotal(val key: String, val label: String, val dir: String, val cents: Int, val count: Int)
