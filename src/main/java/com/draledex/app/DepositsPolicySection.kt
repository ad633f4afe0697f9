/*
 * Renders the deposit policy editor as a heading, a text field bound to the policy string, and a
 * muted hint. Edits are never written into settings itself: each keystroke stores a copy with the
 * new policy into the shared state.
 */
package com.draledex.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** The deposit policy text shown to clients. */
@Composable
fun DepositsPolicySection(
    settings: DepositSettings,
    state: MutableState<DepositSettings?>,
) {
    // The change handler is remembered per settings value, so it is rebuilt when new settings
    // arrive.
    Column(verticalArrangement = Arrangement.spacedBy(8.dp), content = {
        CardHeading("Your policy")
        Field(
            label = "Shown to clients",
            value = settings.policy,
            onChange = remember(settings) { { s: String -> state.value = settings.copy(policy = s) } },
        )
        Text(
            text = "Optional. Plain words work best — what the deposit is for, and whether it comes off the price.",
            fontSize = 11.sp,
            color = MFA.inkMuted,
        )
    })
}
