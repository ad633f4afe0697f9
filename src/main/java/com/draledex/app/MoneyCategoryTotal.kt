/*
 * A per-category money total: key, display label, summed cents and entry count.
 */
package com.draledex.app

data class MoneyCategoryTotal(val key: String, val label: String, val cents: Int, val count: Int)
