/*
 * No-argument callback bound to one calendar entry that hands it to the pane's open callback.
 */
package com.draledex.app

/** Opens [entry] through [onOpen] when run. */
class CalendarEntryOpenAction(
    private val onOpen: (CalendarEntry) -> Unit,
    private val entry: CalendarEntry,
) : () -> Unit {
    override fun invoke() = onOpen(entry)
}
