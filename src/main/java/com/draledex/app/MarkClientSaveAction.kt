/*
 * Sends a client rating for a waiting visit with the note trimmed. It raises busy, clears the old
 * error, stores any exception message in error and passes the reply string to onSaved.
 */
package com.draledex.app

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal class MarkClientSaveAction(
    private val onSaved: (String) -> Unit,
    private val visit: RatingsPayload.WaitingVisit,
    private val busy: MutableState<Boolean>,
    private val error: MutableState<String?>,
    private val stars: MutableIntState,
    private val note: MutableState<String>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        busy.value = true
        error.value = null
        try {
            onSaved(Api.rateClient(
                bookingId = visit.bookingId,
                stars = stars.intValue,
                note = note.value.trim(),
            ))
        } catch (e: Exception) {
            error.value = e.message
        }
        // Busy is cleared after both success and failure, because the catch absorbs every
        // Exception.
        busy.value = false
    }
}
