/*
 * Holds one payment batch, with its net total in cents and a closed value that may be null.
 */
package com.draledex.app

data class HelcimBatch(val number: Int, val opened: String, val closed: String?, val settled: Boolean, val netCents: Int)
