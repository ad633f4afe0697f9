/*
 * Retry action that reruns loadRatings on the same loading, data and error states. The scope
 * argument is ignored.
 */
package com.draledex.app

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal class RetryRatingsAction(
    private val loading: MutableState<Boolean>,
    private val data: MutableState<RatingsPayload?>,
    private val error: MutableState<String?>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) = loadRatings(loading, data, error)
}
