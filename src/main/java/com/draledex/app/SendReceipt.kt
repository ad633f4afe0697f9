/*
 * Sends a receipt and shows the server's message, or "Receipt <ref> sent." when that message is
 * null or empty.
 */
package com.draledex.app

import androidx.compose.runtime.MutableState

internal suspend fun sendReceipt(kind: String, id: Int, receiptSaid: MutableState<String?>, receiptBusy: MutableState<Boolean>) {
    try {
        val r = Api.sendReceipt(kind, id)
        receiptSaid.value = r.message?.takeIf { it.isNotEmpty() } ?: ("Receipt " + r.ref + " sent.")
    } catch (e: Exception) { receiptSaid.value = e.message }
    // Runs after success or failure, which re-enables the receipt button.
    receiptBusy.value = false
}
