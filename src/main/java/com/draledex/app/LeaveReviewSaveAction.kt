/*
 * Posts a review for a rated visit, with the comment trimmed. It drives the shared busy and error
 * states around the request and hands the server's reply string to onSaved.
 */
package com.draledex.app

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal class LeaveReviewSaveAction(
    private val onSaved: (String) -> Unit,
    private val visit: RatingsPayload.RatedVisit,
    private val busy: MutableState<Boolean>,
    private val error: MutableState<String?>,
    private val stars: MutableIntState,
    private val comment: MutableState<String>,
    private val staffId: MutableIntState,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Busy is raised and the previous error cleared before the request, so the submit label
        // reads Saving… while it runs.
        busy.value = true
        error.value = null
        try {
            onSaved(Api.leaveReview(
                bookingId = visit.bookingId,
                stars = stars.intValue,
                comment = comment.value.trim(),
                staffId = staffId.intValue,
            ))
        } catch (e: Exception) {
            // A failure lands here, including one thrown by onSaved, which runs inside the try.
            error.value = e.message
        }
        busy.value = false
    }
}
