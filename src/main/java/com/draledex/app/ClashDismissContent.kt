/*
 * Supplies the Dismiss button as a composable lambda object: a click sets the shared clash state
 * to null and starts no save.
 */
package com.draledex.app

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/** Text button that clears the clash message. */
internal class ClashDismissContent(
    private val clash: MutableState<String?>,
) {
    // A plain class with a composable invoke: a class can't implement a composable function type.
    @Composable
    operator fun invoke() {
        TextButton({ clash.value = null }) { Text("Dismiss") }
    }
}
