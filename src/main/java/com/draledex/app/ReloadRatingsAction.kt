/*
 * Reload action that repeats loadRatings against the shared loading, data and error states.
 * Its CoroutineScope parameter is accepted but never used.
 */
package com.draledex.app

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal class ReloadRatingsAction(
    private val loading: MutableState<Boolean>,
    private val data: MutableState<RatingsPayload?>,
    private val error: MutableState<String?>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) = loadRatings(loading, data, error)
}
