/*
 * A payout batch as the Money page's payout row shows it: the batch's number or reference, its
 * date, its kind and the cents paid out.
 */
package com.draledex.app

/** One payout batch; [batch] is its number or reference, shown after "#". */
data class PayoutBatch(val batch: Any, val date: String, val kind: String, val cents: Int)
