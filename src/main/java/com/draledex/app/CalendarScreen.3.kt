/*
 * Draws one calendar booking as a clickable card row: a time column, a coloured bar, customer and
 * service details with booking warnings, then a status badge.
 */
package com.draledex.app

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * The whole card forwards taps to onClick, and the row keeps no state, reading only fields of
 * entry.
 */
@Composable
private fun EntryRow(entry: CalendarEntry, onClick: () -> Unit) {
    MfaCard(modifier = Modifier.clickable(onClick = onClick)) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.Top,
        ) {
            // A fixed 52dp width keeps the time column the same width on every stacked row.
            Column(modifier = Modifier.width(52.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                Text(entry.time, color = MFA.Ink, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                // Duration is shown as minutes with an m suffix, so 90 becomes "90m".
                Text("${entry.minutes}m", color = MFA.Ink2, fontSize = 10.sp)
            }
            Spacer(Modifier.width(10.dp))
            // Coloured side bar: red when the slot is double-booked
            Box(
                Modifier
                    .width(3.dp)
                    .height(46.dp)
                    .clip(CircleShape)
                    .background(if (entry.conflict) MFA.Danger else MFA.Brand),
            )
            Spacer(Modifier.width(10.dp))
            // weight(1f) gives the details whatever width the fixed columns and badge leave,
            // keeping StatusBadge at the right edge.
            Column(modifier = Modifier.weight(1f)) {
                Text(entry.customer, color = MFA.Ink, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                Text(entry.service, color = MFA.Ink2, fontSize = 12.sp)
                // An empty staff name hides the line instead of showing a bare "with".
                if (entry.staffName.isNotEmpty()) {
                    Text("with ${entry.staffName}", color = MFA.Ink2, fontSize = 11.sp)
                }
                if (entry.conflict) {
                    Text("Double-booked", color = MFA.Danger, fontSize = 11.sp, fontWeight = FontWeight.SemiBold)
                }
                // depositDue wins: when it is true the paid note never shows, even if depositPaid
                // is also true, and with both false no deposit line appears.
                if (entry.depositDue) {
                    Text("Deposit unpaid — slot not secured", color = MFA.Danger, fontSize = 11.sp, fontWeight = FontWeight.SemiBold)
                } else if (entry.depositPaid) {
                    Text("Deposit paid", color = MFA.Ok, fontSize = 11.sp)
                }
            }
            StatusBadge(entry.status)
        }
    }
}
