/*
 * Supplies the content of the review form's submit button. It reads busy on every composition, so
 * the text switches between Saving… and Post whenever that state changes.
 */
package com.draledex.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class LeaveReviewSubmitLabel(private val busy: MutableState<Boolean>) :
    @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(rowScope: RowScope) {
        Text(
            if (busy.value) "Saving…" else "Post",
            color = MFA.brand,
        )
    }
}
