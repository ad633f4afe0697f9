/*
 * Composable label for the client-rating button that shows Saving… while busy is true and Save
 * otherwise, recomposing when busy changes.
 */
package com.draledex.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class MarkClientSubmitLabel(private val busy: MutableState<Boolean>) :
    @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(rowScope: RowScope) {
        Text(
            if (busy.value) "Saving…" else "Save",
            color = MFA.brand,
        )
    }
}
