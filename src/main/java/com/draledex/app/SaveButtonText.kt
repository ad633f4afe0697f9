/*
 * Labels the save button from busy, showing "Saving…" while a save is running.
 */
package com.draledex.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/** The label of a save button: "Saving…" while [busy]. */
@Composable
fun RowScope.SaveButtonText(busy: MutableState<Boolean>) {
    Text(if (busy.value) "Saving…" else "Save")
}
