/*
 * Lays out one pill-shaped label for each worker in day.onNow inside a flow row, so the labels
 * wrap onto new lines when the row fills.
 */
package com.draledex.app

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun FlowRowScope.OnNowChips(day: TeamDay) {
    day.onNow.forEach { w ->
        // Stale entries are people still clocked in from an earlier shift
        val c = if (w.stale) MFA.warn else MFA.ok
        Text(
            if (w.stale) "${w.name} · still on from ${w.since}" else "${w.name} · since ${w.since}",
            modifier = Modifier.clip(CircleShape).background(c.copy(alpha = 0.12f)).padding(horizontal = 10.dp, vertical = 5.dp),
            color = c, fontSize = 12.sp, fontWeight = FontWeight.SemiBold
        )
    }
}
