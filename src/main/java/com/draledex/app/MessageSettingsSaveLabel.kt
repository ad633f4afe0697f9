/*
 * Renders the save label for the message settings row in the brand color.
 */
package com.draledex.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable

fun RowScope.MessageSettingsSaveLabel(busy: MutableState<Boolean>) {
    Text(
        when {
            // Recomposes to this text whenever busy becomes true.
            busy.value -> "Saving…"
            else -> "Save"
        },
        color = MFA.brand
    )
}
