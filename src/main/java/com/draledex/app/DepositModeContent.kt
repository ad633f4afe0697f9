/*
 * Shows a radio group of three deposit modes with a caption that explains the current one. Picking
 * an option writes a copy of the given settings, with only the mode changed, into the shared
 * state. The selection comes from the settings parameter, not from the state, so it moves only
 * after the caller recomposes with the updated value.
 */
package com.draledex.app

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.RadioButton
import androidx.compose.material3.RadioButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Card content for choosing which clients are asked for a deposit.
@Composable
internal fun ColumnScope.DepositModeContent(
    settings: DepositSettings,
    state: MutableState<DepositSettings?>,
) {
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        CardHeading("Who gets asked")
        // Each pair maps a stored mode string to its label. The strings must match the ones the
        // caption below checks: picking the second row stores "own".
        listOf(
            "off" to "Never",
            "own" to "If they no-showed me",
            "network" to "If they have any record",
        ).forEach { (mode, label) ->
            Row(
                Modifier.fillMaxWidth()
                    .clickable { state.value = settings.copy(mode = mode) }
                    .padding(vertical = 2.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The row click and the button click write the same copy, so a tap anywhere on the
                // row selects it. A mode outside the three strings leaves no button selected.
                RadioButton(selected = settings.mode == mode, onClick = { state.value = settings.copy(mode = mode) },
                    colors = RadioButtonDefaults.colors(selectedColor = MFA.brand))
                Text(label, color = MFA.ink, fontSize = 15.sp)
            }
        }
        // Any mode other than "own" or "network" falls to the last caption, including "off" and
        // unrecognised values.
        Text(
            when (settings.mode) {
                "own" -> "Only people who have not turned up for YOU before."
                "network" -> "Anyone with a no-show record at any business on Made For Artist. Catches first-time clients who have let others down \u2014 and asks more strangers for money up front."
                else -> "Nobody is asked, whatever their record."
            },
            color = MFA.inkMuted, fontSize = 11.sp,
        )
    }
}
