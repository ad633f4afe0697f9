/*
 * Draws the header for a register that is still open: its name, when and by whom it was opened,
 * three equal-width money tiles, and a warning if it was left unfinished. Everything comes from
 * the one CashRegister passed in, so it holds no state of its own.
 */
package com.draledex.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** The open register: what it started with, what came in, and what it should hold. */
@Composable
internal fun ColumnScope.OpenRegisterHeader(open: CashRegister) {
    Text(
        open.register + " · open",
        color = MFA.ink,
        fontSize = 16.sp,
        fontWeight = FontWeight.SemiBold,
    )
    // The " by " part is added only when openedBy is non-empty, so a blank opener leaves just
    // "Since" and the formatted time.
    val openedLine = "Since " + cashWhen(open.openedAt, "EEE d MMM, h:mma") +
        (if (open.openedBy.isNotEmpty()) " by " + open.openedBy else "")
    Text(openedLine, color = MFA.inkMuted, fontSize = 12.sp)
    Spacer(Modifier.height(10.dp))

    Row(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Each tile has weight 1f, so the three share the row width equally after the 8dp gaps.
        CashTile(
            "Started",
            open.startedCents,
            Modifier.weight(1f),
        )
        CashTile(
            "Cash in",
            open.cashInCents,
            Modifier.weight(1f),
        )
        CashTile(
            "Should hold",
            open.expectedCents,
            Modifier.weight(1f),
        )
    }

    // Null forgotten means no warning; "old" picks the never-finished text, and any other value
    // gets the past-closing-time text.
    val forgottenMessage = when (open.forgotten) {
        null -> null
        "old" -> "Never finished — count it at the till, or start a new register there."
        else -> "Past closing time — it still needs counting."
    }
    // The spacer sits inside the check, so no empty gap is left when there is no warning.
    if (forgottenMessage != null) {
        Spacer(Modifier.height(8.dp))
        Text(forgottenMessage, color = MFA.danger, fontSize = 13.sp)
    }

}
