/*
 * Renders each lazy-list index as an EntryRow with an open action bound to its entry.
 */
package com.draledex.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

class CalendarItemContent(
    private val items: List<CalendarEntry>,
    private val onOpen: (CalendarEntry) -> Unit,
) {
    // A plain class with a composable invoke: a class can't implement a composable function type,
    // so the list's item lambda calls it.
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val e = items[index]
        // Rebuilt only when onOpen or the entry changes, so the row gets the same callback across
        // recompositions.
        val onOpenEntry = remember(onOpen, e) { CalendarEntryOpenAction(onOpen, e) }
        EntryRow(e, onClick = onOpenEntry)
    }
}
