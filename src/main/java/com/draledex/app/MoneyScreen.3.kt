/*
 * Draws the money breakdown cards. Breakdown sorts the payload's entries by direction and gives
 * each entry to Bar along with the total it is measured against: inCents for income, outCents for
 * spending. Bar shows a labelled row, then a rounded track whose filled width is that entry's
 * share of the total. Each card's bars are therefore scaled only against their own side's sum.
 */
package com.draledex.app

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.ranges.coerceIn

// Money breakdown: where income came from and where spending went, one bar per total.
@Composable
private fun Breakdown(p: MoneyPayload) {
    val ins = p.byKind.filter { it.dir == "in" }
    // Entries keyed "expense" are dropped from the kind list, while the byCategory bars below are
    // drawn in the same card against the same outCents total.
    val outs = p.byKind.filter { it.dir == "out" && it.key != "expense" }
    if (ins.isNotEmpty()) {
        MfaCard {
            Text("Where it came from", color = MFA.ink, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
            Spacer(Modifier.height(8.dp))
            ins.forEach { Bar(it.label, it.count, it.cents, p.inCents, MFA.ok) }
        }
    }
    if (outs.isNotEmpty() || p.byCategory.isNotEmpty()) {
        MfaCard {
            Text("Where it went", color = MFA.ink, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
            Spacer(Modifier.height(8.dp))
            outs.forEach { Bar(it.label, it.count, it.cents, p.outCents, MFA.danger) }
            // Category bars follow the kind bars and use the warn color, so the two groups can be
            // told apart.
            p.byCategory.forEach { Bar(it.label, it.count, it.cents, p.outCents, MFA.warn) }
        }
    } else if (p.inCents > 0) MfaCard {
        Text("No expenses yet", color = MFA.ink, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
        Text("As costs start living alongside your work, they'll break down here by category.",
            color = MFA.inkMuted, fontSize = 14.sp)
    }
}

@Composable
private fun Bar(label: String, count: Int, cents: Int, total: Int, color: Color) {
    Column(Modifier.padding(vertical = 5.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(label, color = MFA.ink, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
            // The count text takes up the spare width, which pushes the dollar amount to the row's
            // right end.
            Text("  · $count", color = MFA.inkMuted, fontSize = 12.sp, modifier = Modifier.weight(1f))
            Text(dollars(cents), color = MFA.ink, fontSize = 14.sp)
        }
        Spacer(Modifier.height(5.dp))
        // Share of the total; with a nonzero total the bar is never thinner than 2%.
        val frac = if (total > 0) (cents.toFloat() / total).coerceIn(0.02f, 1f) else 0f
        // The outer box is the full-width grey track, and the inner box fills frac of it. For
        // example, 150 cents of 10000 gives 0.015, which is raised to 0.02; a zero total leaves
        // the track empty.
        Box(Modifier.fillMaxWidth().height(5.dp).clip(CircleShape).background(MFA.line)) {
            Box(Modifier.fillMaxWidth(frac).fillMaxHeight().clip(CircleShape).background(color))
        }
    }
}
