/*
 * Lays out money items in order, with a divider before every row but the first, and routes each
 * row tap according to the item's fields.
 */
package com.draledex.app

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/** The item rows with hairline separators, each tappable per its kind. */
@Composable
internal fun ColumnScope.MoneyItemList(d: MoneyPayload, removing: MutableState<MoneyItem?>, receiptFor: MutableState<MoneyItem?>, receiptSaid: MutableState<String?>) {
    d.items.forEachIndexed { i, item ->
        if (i > 0) HorizontalDivider(color = MFA.line)
        ItemRow(item) {
            // Expense ids win: an item with both an expense id and a receipt kind opens removal,
            // and an item with neither ignores the tap.
            when {
                item.expenseId != null -> removing.value = item
                // Clearing receiptSaid drops the message from an earlier receipt.
                item.receiptKind != null -> { receiptFor.value = item; receiptSaid.value = null }
            }
        }
    }
}
