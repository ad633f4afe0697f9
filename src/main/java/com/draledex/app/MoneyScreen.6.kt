/*
 * Renders the rows of a money screen: card transactions with their match status and signed amount,
 * and payout batches shown as credits. Both row kinds share helpers that turn integer cents into
 * US dollar text and ISO-style date strings into short month-day labels.
 */
package com.draledex.app

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Draws one Helcim transaction row: the kind label, card and holder line,
// the match status, and the signed amount with its date.
@Composable
private fun HelcimRow(tx: HelcimTx) {
    // Any kind other than the three listed, including unknown ones, is shown as a card payment.
    val kindLabel = when (tx.kind) {
        "refund" -> "Refund"; "check" -> "Card check"; "declined" -> "Declined"; else -> "Card payment"
    }
    Row(
        Modifier
            .fillMaxWidth()
            .alpha(if (tx.dir == null) 0.6f else 1f)
            .padding(horizontal = 15.dp, vertical = 11.dp),
        verticalAlignment = Alignment.Top
    ) {
        Column(Modifier.weight(1f)) {
            Text(kindLabel, color = MFA.ink, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
            // Empty parts are dropped before joining, so a lone card or holder gets no stray
            // separator, and if both are empty the line is skipped.
            val who = listOf(tx.card, tx.holder).filter { it.isNotEmpty() }.joinToString(" · ")
            if (who.isNotEmpty()) Text(who, color = MFA.inkMuted, fontSize = 12.sp)
            // A matched transaction always shows its match line; an unmatched one with no
            // direction shows no status at all.
            when {
                // With no matchKind and bookingId 42, this reads "In your records · Booking #42".
                tx.matched -> Text("${tx.matchKind ?: "In your records"}" + (tx.bookingId?.let { " · Booking #$it" } ?: ""), color = MFA.ok, fontSize = 11.sp, fontWeight = FontWeight.SemiBold)
                tx.dir != null -> Text("Not in your records", color = MFA.brandD, fontSize = 11.sp, fontWeight = FontWeight.SemiBold)
            }
        }
        Column(horizontalAlignment = Alignment.End) {
            // Any direction other than "in" or "out" gets no sign and a muted colour.
            val sign = when (tx.dir) { "out" -> "−"; "in" -> "+"; else -> "" }
            val col = when (tx.dir) { "out" -> MFA.danger; "in" -> MFA.ok; else -> MFA.inkMuted }
            Text(sign + dollars(tx.cents), color = col, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
            Text(shortDate(tx.at), color = MFA.inkMuted, fontSize = 11.sp)
        }
    }
}

@Composable
private fun PayoutRow(p: PayoutBatch) {
    Row(
        Modifier
            .fillMaxWidth()
            .padding(horizontal = 15.dp, vertical = 11.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Column(Modifier.weight(1f)) {
            Text("Payout batch #${p.batch}", color = MFA.ink, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
            Text("${shortDate(p.date)} · ${p.kind}", color = MFA.inkMuted, fontSize = 12.sp)
        }
        // Payout batches are always shown as incoming money with a plus sign.
        Text("+${dollars(p.cents)}", color = MFA.ok, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
    }
}

/* ── Helpers ─────────────────────────────────────────────────────────────── */

private val CURRENCY = java.text.NumberFormat.getCurrencyInstance(java.util.Locale.US)

/** Dollars from integer cents. */
private fun dollars(cents: Int): String =
    CURRENCY.format(cents / 100.0)

/** "2026-05-05" / "2026-05-05 14:32:00" → "May 5". Graceful fallback. */
private fun shortDate(s: String): String {
    if (s.length < 10) return s
    // Only the first ten characters are kept, so "2026-05-05 14:32:00" becomes "2026-05-05" before
    // splitting.
    val parts = s.take(10).split("-")
    if (parts.size != 3) return s
    val months = arrayOf("Jan","Feb","Mar","Apr","May","Jun","Jul","Aug","Sep","Oct","Nov","Dec")
    val m = parts[1].toIntOrNull() ?: return s
    val d = parts[2].toIntOrNull() ?: return s
    // The day is printed as a parsed number, so "05" becomes "5". A month outside 1–12 keeps its
    // raw text, so "2026-13-05" gives "13 5".
    return "${months.getOrElse(m - 1) { parts[1] }} $d"
}
