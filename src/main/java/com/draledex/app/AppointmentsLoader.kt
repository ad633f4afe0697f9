/*
 * Wraps appointmentsScreenLoad as a suspend function over a coroutine scope, sharing with the
 * caller the five state holders that the load updates.
 */
package com.draledex.app

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal class AppointmentsLoader(
    private val loading: MutableState<Boolean>,
    private val error: MutableState<String?>,
    private val status: MutableState<String>,
    private val scopeSel: MutableState<String>,
    private val bookings: MutableState<List<Booking>?>,
) : suspend (CoroutineScope) -> Unit {
    /**
     * The scope argument is ignored; only the captured states reach the load.
     */
    override suspend fun invoke(scope: CoroutineScope) =
        appointmentsScreenLoad(loading, error, status, scopeSel, bookings)
}
