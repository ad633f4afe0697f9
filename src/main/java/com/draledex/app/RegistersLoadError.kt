/*
 * Shows the load error message held in shared state inside an empty-state panel, updating whenever
 * that state changes.
 */
package com.draledex.app

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/** Shown when the registers could not be loaded, with the error message. */
@Composable
internal fun ColumnScope.RegistersLoadError(errorState: MutableState<String>) {
    EmptyState("Couldn’t load", errorState.value)
}
