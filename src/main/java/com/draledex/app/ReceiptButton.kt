/*
 * Shows a Receipt button that marks the send as busy, clears the old message and launches the send
 * in the given scope.
 */
package com.draledex.app

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
private fun ReceiptButton(item: MoneyItem, scope: CoroutineScope, receiptBusy: MutableState<Boolean>, receiptSaid: MutableState<String?>) {
    TextButton(onClick = {
        val kind = item.receiptKind; val id = item.receiptId
        if (kind != null && id != null) {
            receiptBusy.value = true; receiptSaid.value = null
            scope.launch { sendReceipt(kind, id, receiptSaid, receiptBusy) }
        }
    }, enabled = !receiptBusy.value) { Text("Receipt") }
}
