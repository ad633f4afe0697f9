/*
 * Wraps loadRatings as a suspend action. The CoroutineScope it is given goes unused, and the
 * load fills the shared loading, data and error states.
 */
package com.draledex.app

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal class RefreshRatingsAction(
    private val loading: MutableState<Boolean>,
    private val data: MutableState<RatingsPayload?>,
    private val error: MutableState<String?>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) = loadRatings(loading, data, error)
}
