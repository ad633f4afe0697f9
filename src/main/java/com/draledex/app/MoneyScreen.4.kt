/*
 * Renders one money entry as a row, with the description on the left and the signed, coloured
 * amount and its date aligned to the right edge.
 */
package com.draledex.app

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// A single money row: label and details on the left, signed amount and date on the right.
// Only rows backed by an expense or a receipt are clickable.
@Composable
private fun ItemRow(item: MoneyItem, onClick: () -> Unit) {
    // Only a dir of exactly "out" counts as outgoing; any other value, including empty, gets the
    // plus sign and the ok colour.
    val out = item.dir == "out"
    // Blank parts are dropped before joining, so who "Studio", detail "", note "paint" gives
    // "Studio · paint"; if all are empty the result is empty and the line at 33 is skipped.
    val meta = listOf(item.who, item.detail, item.note).filter { it.isNotEmpty() }.joinToString(" · ")
    Row(
        Modifier.fillMaxWidth()
            .then(if (item.expenseId != null || item.receiptKind != null) Modifier.clickable(onClick = onClick) else Modifier)
            .padding(horizontal = 15.dp, vertical = 12.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // weight(1f) lets the text column take the leftover width, so the amount column keeps its
        // natural width.
        Column(Modifier.weight(1f)) {
            Text(item.label, color = MFA.ink, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
            if (meta.isNotEmpty()) Text(meta, color = MFA.inkMuted, fontSize = 12.sp, maxLines = 2)
        }
        Spacer(Modifier.width(8.dp))
        Column(horizontalAlignment = Alignment.End) {
            // The sign is added here from the direction.
            Text(
                (if (out) "−" else "+") + dollars(item.cents),
                color = if (out) MFA.danger else MFA.ok,
                fontSize = 15.sp, fontWeight = FontWeight.SemiBold,
            )
            Text(item.at.shortDate(), color = MFA.inkMuted, fontSize = 11.sp)
        }
    }
}
