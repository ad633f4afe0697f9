/*
 * Serves as a suspend coroutine body that removes one block and then refreshes the pane's shared
 * day, loading and error state.
 */
package com.draledex.app

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

// Unblocks the block's time, then reloads the day; any failure goes to the session banner.
internal class UnblockAction(
    private val block: CalendarBlock,
    private val session: SessionViewModel,
    private val date: String,
    private val loading: MutableState<Boolean>,
    private val staffId: MutableIntState,
    private val day: MutableState<CalendarDay?>,
    private val error: MutableState<String?>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        try {
            Api.deleteBlocking(block.id)
            // Runs only after the unblock call returns, so a failed unblock skips the reload and
            // leaves the day as it was.
            calendarPaneLoad(date, loading, staffId, day, error)
        } catch (e: Exception) { session.banner = e.message }
    }
}
