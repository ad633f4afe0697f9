/*
 * Builds the charge button's white, semi-bold label, which reads the shared busy flag and so
 * changes when that flag changes.
 */
package com.draledex.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight

class ChargeButtonContent(
    private val charge: ChargeState,
    private val takingMoney: MutableState<Boolean>,
) {
    @Composable
    fun RowScope.Content() {
        Text(
            if (takingMoney.value) "Charging…"
            else "Charge ${money(charge.dueCents)}${charge.cardLast4?.takeIf { it.isNotEmpty() }?.let { " to •••• $it" } ?: " to their card"}",
            color = Color.White,
            fontWeight = FontWeight.SemiBold,
        )
    }
}
