/*
 * Draws the ask-for-card button text in the brand colour and shows a sending label while the
 * shared busy flag is true.
 */
package com.draledex.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

class AskForCardLabel(
    private val takingMoney: MutableState<Boolean>,
) {
    @Composable
    fun RowScope.Content() {
        Text(if (takingMoney.value) "Sending…" else "Ask them to save a card", color = MFA.brand)
    }
}
