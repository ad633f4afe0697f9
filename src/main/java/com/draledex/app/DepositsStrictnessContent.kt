/*
 * Renders the strictness controls of a deposit-settings card from a DepositSettings snapshot and
 * reports each edit by writing a modified copy into the shared MutableState. The class is called
 * like a composable ColumnScope lambda, so a card can call it with its scope; invoke ignores the scope it
 * receives and lays out its own Column. Everything displayed is read from settings, never from
 * state, so the caller must recompose with the new value for a change to appear.
 */
package com.draledex.app

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// The "How strict" card's body: the tier picker (One slip / A pattern /
// Repeatedly), the no-show threshold stepper, and the
// hold-risky-for-approval toggle plus its copy. DepositsScreen calls it inside its card (a composable
// function type can't be a supertype, so the class has a composable invoke of its own).
internal class DepositsStrictnessContent(
    private val settings: DepositSettings,
    private val state: MutableState<DepositSettings?>,
) {

    @Composable
    operator fun invoke(mfaCardScope: ColumnScope) {
        Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
            CardHeading("How strict")

            // Tier chips: the selected tier is highlighted with the brand colour.
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Each pair is the key stored in tier and the label shown on its chip; tapping a
                // chip writes only that key, and every other field is copied from settings.
                listOf("watch" to "One slip", "risk" to "A pattern", "high" to "Repeatedly").forEach { (t, label) ->
                    Text(
                        label,
                        Modifier
                            .clip(CircleShape)
                            .background(if (settings.tier == t) MFA.brand else MFA.bg)
                            .clickable { state.value = settings.copy(tier = t) }
                            .padding(horizontal = 12.dp, vertical = 8.dp),
                        color = if (settings.tier == t) Color.White else MFA.ink,
                        fontSize = 13.sp,
                        fontWeight = FontWeight.SemiBold,
                    )
                }
            }

            // No-show threshold, kept between 1 and 5.
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                // Pluralises by count: a threshold of 1 reads "After 1 no-show", while 3 reads
                // "After 3 no-shows".
                Text(
                    "After ${settings.strikeThreshold} no-show${if (settings.strikeThreshold == 1) "" else "s"}",
                    Modifier.weight(1f),
                    color = MFA.ink,
                    fontSize = 14.sp,
                )
                StepButton("\u2212") {
                    // At 1, the result 0 is coerced back to 1, so pressing again still writes an
                    // unchanged copy into state.
                    state.value = settings.copy(strikeThreshold = (settings.strikeThreshold - 1).coerceAtLeast(1))
                }
                Spacer(Modifier.width(8.dp))
                StepButton("+") {
                    // From 3 a press stores 4; at 5, the result 6 is clamped back to 5.
                    state.value = settings.copy(strikeThreshold = (settings.strikeThreshold + 1).coerceAtMost(5))
                }
            }

            // The switch changes only holdRisky, and the caption below switches its text on the
            // same flag.
            SwitchRow("Hold risky bookings for me to approve", settings.holdRisky) { v -> state.value = settings.copy(holdRisky = v) }
            Text(
                if (settings.holdRisky) "Those bookings wait as pending until you confirm them." else "Risky bookings go through as normal, just with a deposit asked for.",
                color = MFA.inkMuted,
                fontSize = 11.sp,
            )
        }
    }
}
