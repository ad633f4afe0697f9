/*
 * An expense category the Money page offers when adding an expense: the key sent to the backend
 * and the label on its chip.
 */
package com.draledex.app

/** One expense category, as the money payload lists them. */
data class MoneyCategory(val key: String, val label: String)
