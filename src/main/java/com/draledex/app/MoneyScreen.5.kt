/*
 * Renders the card-payment section of the money screen from a nullable feed and a period flag,
 * holding no state of its own. The flag and the feed's state pick one of four bodies: a notice for
 * single-month periods, a loading spinner, an error with a retry button, or the data view. The
 * data view shows payment and refund tiles, a recorded-versus-unrecorded summary, a list of payout
 * batches and up to forty transactions, each drawn by the row composable below. Retrying is only
 * reported upward through onRetry.
 */
package com.draledex.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.draledex.app.MFA.brand
import com.draledex.app.MFA.brandD
import com.draledex.app.MFA.brandSoft
import com.draledex.app.MFA.danger
import com.draledex.app.MFA.dangerBg
import com.draledex.app.MFA.ink
import com.draledex.app.MFA.ink2
import com.draledex.app.MFA.inkMuted
import com.draledex.app.MFA.line
import com.draledex.app.MFA.ok
import com.draledex.app.MFA.okBg

// MARK: - Helcim — card-payment activity

@Composable
private fun HelcimSection(allTime: Boolean, feed: HelcimFeed?, onRetry: () -> Unit) {
    // Branch order matters: the period check runs first, so a loaded feed is ignored while allTime
    // is false, and a null feed means loading, so feed fields are read only after it is known to
    // be non-null.
    when {
        !allTime -> MfaCard {
            Text(
                "Card activity for a single month isn’t available here",
                color = ink, fontSize = 14.sp, fontWeight = FontWeight.Medium,
            )
            Spacer(Modifier.height(2.dp))
            Text("Helcim only reports totals for all time — switch the period to All time to show card payments.",
                 color = ink2, fontSize = 12.sp, lineHeight = 17.sp)
        }
        feed == null -> MfaCard {
            Box(Modifier.fillMaxWidth().padding(vertical = 10.dp), Alignment.Center) {
                CircularProgressIndicator(color = brand, strokeWidth = 2.dp, modifier = Modifier.size(18.dp))
            }
        }
        // A failed feed shows its own error text, or a fallback when error is null; the button
        // just calls onRetry, and reloading is left to the caller.
        !feed.ok -> MfaCard {
            Text(feed.error ?: "Helcim didn’t answer just now.", color = ink2, fontSize = 13.sp)
            TextButton(onClick = onRetry) {
                Text("Try again", color = brand, fontWeight = FontWeight.SemiBold)
            }
        }
        else -> {
            MfaCard {
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    Tile("Card payments", feed.inCents, ok, okBg, null, Modifier.weight(1f))
                    Tile("Card refunds", feed.outCents, danger, dangerBg, null, Modifier.weight(1f))
                }
                Spacer(Modifier.height(10.dp))
                // The summary counts matched plus unmatched. For example, matched 3 and unmatched
                // 1 reads "3 of 4 card payments are in your records. 1 was taken outside…", while
                // unmatched 2 switches the verb to "were".
                val total = feed.matched + feed.unmatched
                Text(
                    when {
                        total == 0 -> "No card payments in this period."
                        feed.unmatched == 0 -> "All $total card payments are in your records."
                        else -> "${feed.matched} of $total card payments are in your records. " +
                                "${feed.unmatched} ${if (feed.unmatched == 1) "was" else "were"}" +
                                " taken outside Canvas Ledger — usually a sale on a Helcim terminal."
                    },
                    color = ink2, fontSize = 12.sp,
                )
            }
            // Both lists are skipped entirely when empty, so no blank card is drawn.
            if (feed.batches.isNotEmpty()) {
                MfaCard(inset = 0.dp) {
                    Text("Paid into your bank",
                         modifier = Modifier.padding(start = 15.dp, top = 13.dp, bottom = 6.dp),
                         color = ink, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                    // A divider is drawn only before rows after the first, so none sits above the
                    // first batch or below the last.
                    feed.batches.forEachIndexed { i, b ->
                        if (i > 0) HorizontalDivider(color = line)
                        Row(Modifier.fillMaxWidth().padding(horizontal = 15.dp, vertical = 11.dp),
                            verticalAlignment = Alignment.CenterVertically) {
                            Column(Modifier.weight(1f)) {
                                Text("Batch #${b.number}", color = ink, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                                // Only settled batches show a date, taken from closed; open
                                // batches show the collecting text in brandD instead of ok.
                                Text(if (b.settled) "Settled ${shortDate(b.closed ?: "")}"
                                     else "Open — still collecting",
                                     color = if (b.settled) ok else brandD, fontSize = 12.sp)
                            }
                            // A minus sign is prefixed here whenever netCents is negative.
                            Text("${if (b.netCents < 0) "−" else ""}${dollars(b.netCents)}",
                                 color = ink, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                        }
                    }
                }
            }
            if (feed.transactions.isNotEmpty()) {
                MfaCard(inset = 0.dp) {
                    // take(40) limits the list to the first forty transactions in the feed's
                    // order; any later ones are not drawn at all.
                    feed.transactions.take(40).forEachIndexed { i, tx ->
                        if (i > 0) HorizontalDivider(color = line)
                        HelcimRow(tx)
                    }
                }
            }
            // This note appears only under the data view, never with the notice, spinner or error
            // bodies.
            Text("Helcim’s processing fees aren’t shown — Helcim takes them before paying your bank, and your Helcim statement lists them.",
                 color = inkMuted, fontSize = 11.sp)
        }
    }
}

@Composable
private fun HelcimRow(tx: HelcimTx) {
    Row(Modifier.fillMaxWidth().padding(horizontal = 15.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            // The label falls back from customer name to card digits to a generic text, and
            // ifBlank makes empty strings count as missing. For example, a blank customer with
            // cardNumber "4242" shows "Card ···4242".
            Text(tx.customer?.ifBlank { null }
                    ?: tx.cardNumber?.ifBlank { null }?.let { "Card ···$it" } ?: "Card payment",
                 color = ink, fontSize = 14.sp, maxLines = 1)
            // When the row's amount differs from its total, the total is appended. For example,
            // amountCents 2500 with totalCents 10000 adds " · part of" followed by the formatted
            // total.
            Text("${shortDate(tx.date)}${if (tx.amountCents != tx.totalCents) " · part of ${dollars(tx.totalCents)}" else ""}",
                 color = inkMuted, fontSize = 11.5.sp, maxLines = 1)
        }
        Column(horizontalAlignment = Alignment.End) {
            Text("${if (tx.amountCents < 0) "−" else ""}${dollars(tx.amountCents)}",
                 color = ink, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
            Spacer(Modifier.height(3.dp))
            // inSystem picks the label, the text color and the background together; recorded rows
            // use ok tinted to 12% alpha.
            StatusPill(
                if (tx.inSystem) "Recorded" else "Not in your records",
                if (tx.inSystem) ok else brand,
                if (tx.inSystem) ok.copy(alpha = 0.12f) else brandSoft,
            )
        }
    }
}
