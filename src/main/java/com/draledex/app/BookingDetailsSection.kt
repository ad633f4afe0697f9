/*
 * Lays out a booking's fields as SummaryRow label-value rows in a fixed order and skips optional rows
 * whose value is absent or zero.
 */
package com.draledex.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp

/** The booking rows listed out plainly, one per line. */
@Composable
internal fun BookingDetailsSection(b: Booking, forShop: Boolean) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        SummaryRow("Service", b.service ?: "")
        // The client row appears only in the shop's view and only when a name is present.
        if (forShop && !b.customerName.isNullOrEmpty()) {
            SummaryRow("Client", b.customerName ?: "")
        }
        SummaryRow("When", b.when_ ?: "")
        if (b.minutes > 0) {
            SummaryRow("Takes about", "${b.minutes} min")
        }
        if (b.priceCents > 0) {
            SummaryRow("Price", money(b.priceCents))
        }
        // The amount is followed by its state, so a paid deposit reads as the money text plus " —
        // paid".
        if (b.depositCents > 0) {
            SummaryRow(
                "Deposit",
                "${money(b.depositCents)}" +
                    if (b.depositPaid) " — paid" else " — due",
            )
        }
        // Only the first character is uppercased, so "confirmed" becomes "Confirmed" and an empty
        // status stays empty.
        SummaryRow(
            "Status",
            b.status.replaceFirstChar { it.uppercase() },
        )
        SummaryRow("Reference", "#${b.id}")
    }
}
