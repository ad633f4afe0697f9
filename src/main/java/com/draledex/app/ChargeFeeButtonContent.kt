/*
 * Builds the white, semi-bold label for a fee charge button, showing progress text while the
 * shared charging flag is true.
 */
package com.draledex.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight

class ChargeFeeButtonContent(
    private val fee: FeeDue,
    private val charging: MutableState<Boolean>,
) {
    @Composable
    fun RowScope.Content() {
        Text(
            if (charging.value) "Charging…" else "Charge the ${money(fee.cents)} ${fee.label}",
            color = Color.White,
            fontWeight = FontWeight.SemiBold,
        )
    }
}
