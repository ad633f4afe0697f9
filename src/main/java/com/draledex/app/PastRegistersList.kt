/*
 * Lists closed registers from the overview, one tappable row each, showing the close date, counted
 * and expected cash, who closed it, and a coloured verdict from verdict(). Tapping a row writes
 * that register's id into openIdState, so whoever holds that state sees the selection; this list
 * only sets it and never clears it.
 */
package com.draledex.app

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Past registers, one row each with what was counted against what was
 * expected and the verdict. Tapping a row opens that register.
 */
@Composable
internal fun ColumnScope.PastRegistersList(
    overview: CashOverview,
    openIdState: MutableState<Int?>,
) {
    overview.past.forEachIndexed { i, past ->
        if (i > 0) HorizontalDivider(color = MFA.line)
        val (verdictText, verdictColor) = verdict(past)
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable { openIdState.value = past.id }
                .padding(14.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(Modifier.weight(1f)) {
                // The register name is added only when it is not "Main register", so the default
                // register shows the date alone.
                Text(
                    cashWhen(
                        past.closedAt,
                        "EEE d MMM",
                    ) + if (past.register != "Main register") " · " + past.register else "",
                    color = MFA.ink,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.SemiBold,
                )
                // A register closed without a count shows an em dash in place of an amount.
                val countedText = past.countedCents?.let(::cash) ?: "—"
                val closerLine = if (past.closedBy.isNotEmpty()) " · " + past.closedBy else ""
                Text(
                    "Counted " + countedText + " of " + cash(past.expectedCents) + closerLine,
                    color = MFA.inkMuted,
                    fontSize = 12.sp,
                )
            }
            // The verdict text sits outside the weighted column, so it keeps its natural width at
            // the row's end.
            Text(verdictText, color = verdictColor, fontSize = 13.sp, fontWeight = FontWeight.Bold)
        }
    }
}
