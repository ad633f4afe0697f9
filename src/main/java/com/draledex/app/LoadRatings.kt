/*
 * Fetches ratings and mirrors the outcome into Compose MutableState holders for loading, payload
 * and error, with thin helpers that read or write each holder's value. The save callbacks clear
 * the open visit, post a message, then start a reload on the given coroutine scope. Every function
 * receives its states as parameters, so callers own and share them.
 */
package com.draledex.app

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Loads the ratings and stores either the payload or the error message, toggling the loading flag around the request.
suspend fun loadRatings(loadingState: MutableState<Boolean>, payloadState: MutableState<RatingsPayload?>, errorState: MutableState<String?>) {
    // Set before the request so the loading flag is already true while it runs.
    setLoading(loadingState, true)
    try {
        // The payload is replaced only when the request returns, so a failure keeps the previously
        // shown payload.
        setRatingsPayload(payloadState, Api.ratings())
        // Clears an error left by an earlier failed load once a load succeeds.
        setRatingsError(errorState, null)
    } catch (exception: Exception) {
        // Stores the exception's message, which can itself be null.
        setRatingsError(errorState, exception.message)
    }
    // Reached after success and after a caught exception, so loading resets in both cases.
    setLoading(loadingState, false)
}

private fun ratingsPayload(state: MutableState<RatingsPayload?>): RatingsPayload? = state.value

private fun isLoading(state: MutableState<Boolean>): Boolean = state.value

private fun setLoading(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun errorMessage(state: MutableState<String?>): String? = state.value

private fun messageOf(state: MutableState<String?>): String? = state.value

private fun ratedVisit(state: MutableState<RatingsPayload.RatedVisit?>): RatingsPayload.RatedVisit? = state.value

private fun waitingVisit(state: MutableState<RatingsPayload.WaitingVisit?>): RatingsPayload.WaitingVisit? = state.value

// Closes the rated visit, shows the message and reloads the ratings.
private fun onRatedSaved(scope: CoroutineScope, ratedVisitState: MutableState<RatingsPayload.RatedVisit?>, messageState: MutableState<String?>, loadingState: MutableState<Boolean>, payloadState: MutableState<RatingsPayload?>, errorState: MutableState<String?>, message: String) {
    setSelectedRated(ratedVisitState, null)
    setRatingsMessage(messageState, message)
    // The reload runs asynchronously in the caller's scope, so the visit is closed and the message
    // shown before the request finishes.
    scope.launch {
        loadRatings(loadingState, payloadState, errorState)
    }
}

// Closes the waiting visit, shows the message and reloads the ratings.
private fun onWaitingSaved(scope: CoroutineScope, waitingVisitState: MutableState<RatingsPayload.WaitingVisit?>, messageState: MutableState<String?>, loadingState: MutableState<Boolean>, payloadState: MutableState<RatingsPayload?>, errorState: MutableState<String?>, message: String) {
    setSelectedWaiting(waitingVisitState, null)
    setRatingsMessage(messageState, message)
    scope.launch {
        loadRatings(loadingState, payloadState, errorState)
    }
}

/**
 * The save step of the ratings screen's review form as FinishReviewSaveCallback hands it on: the
 * form stops being busy and [banner] is shown in its banner (the form's fields keep what was typed).
 */
fun finishReviewSave(scope: CoroutineScope, busy: MutableState<Boolean>, error: MutableState<String?>, stars: MutableState<Int>, comment: MutableState<String>, staffId: MutableState<Int>, banner: String) {
    busy.value = false
    error.value = banner
}
