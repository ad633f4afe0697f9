/*
 * Draws the parts of a money summary: a tappable pill chip, and a headline card that shows the net
 * amount kept, the share of income kept, and money in and out side by side. Headline reads the
 * cent fields of a MoneyPayload and formats them with dollars. Each amount is drawn by Tile.
 */
package com.draledex.app

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
private fun Chip(label: String, selected: Boolean, onClick: () -> Unit) {
    Text(
        label,
        modifier = Modifier.clip(CircleShape).background(if (selected) MFA.black else MFA.card).clickable(onClick = onClick).padding(horizontal = 14.dp, vertical = 8.dp),
        color = if (selected) Color.White else MFA.ink2, fontSize = 13.sp, fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal
    )
}

@Composable private fun Headline(p: MoneyPayload) {
    MfaCard {
        Text("YOU KEPT", color = MFA.brand, fontSize = 11.sp, fontWeight = FontWeight.Bold, letterSpacing = 0.8.sp)
        // When the net is negative, a minus sign (U+2212) is put in front and the text turns
        // danger-colored.
        Text(
            (if (p.netCents < 0) "\u2212" else "") + dollars(p.netCents), color = if (p.netCents < 0) MFA.danger else MFA.ink,
            fontSize = 34.sp, fontWeight = FontWeight.Bold
        )
        // A negative net is clamped to 0, so a loss shows 0%. The inCents check prevents division
        // by zero. For example, 2500 kept of 10000 gives 25%.
        Text(
            if (p.inCents > 0) "${Math.round((maxOf(p.netCents, 0).toDouble() / p.inCents) * 100)}% of what came in" else "Nothing came in yet",
            color = MFA.inkMuted, fontSize = 12.sp
        )
        Spacer(Modifier.height(12.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            // Both tiles use weight 1, so they split the row equally. The tips line appears only
            // when tips are positive.
            Tile("Money in", p.inCents, MFA.ok, MFA.okBg, if (p.tipsCents > 0) "incl. ${dollars(p.tipsCents)} tips" else null, Modifier.weight(1f))
            Tile("Money out", p.outCents, MFA.danger, MFA.dangerBg, null, Modifier.weight(1f))
        }
    }
}

@Composable private fun Tile(label: String, cents: Int, color: Color, bg: Color, sub: String?, modifier: Modifier = Modifier) {
    // The caller's modifier, such as the weight, is applied first. Then come clip, background and
    // inner padding.
    Column(modifier.clip(RoundedCornerShape(12.dp)).background(bg).padding(12.dp)) {
        Text(label.uppercase(), color = color, fontSize = 10.sp, fontWeight = FontWeight.Bold, letterSpacing = 0.6.sp)
        Text(dollars(cents), color = MFA.ink, fontSize = 20.sp, fontWeight = FontWeight.Bold)
        // a blank line keeps tiles with and without a subline the same height
        Text(sub ?: " ", color = MFA.inkMuted, fontSize = 11.sp)
    }
}
