/*
 * Chooses the password button's label from the busy flag and whether a password already exists.
 */
package com.draledex.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight

@Composable
private fun RowScope.PasswordButtonLabel(has: Boolean, pwBusy: MutableState<Boolean>) {
    // Busy takes precedence, so "Saving…" shows whatever has is; otherwise has picks change over
    // set.
    Text(
        text = if (pwBusy.value) "Saving…" else if (has) "Change password" else "Set password",
        color = Color.White, fontWeight = FontWeight.SemiBold,
    )
}
