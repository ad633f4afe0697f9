/*
 * Wraps appointmentsScreenLoad as a suspend function over a coroutine scope. Its body matches the
 * loader's, so a reload runs the same load into the same five states.
 */
package com.draledex.app

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal class AppointmentsReloader(
    private val loading: MutableState<Boolean>,
    private val error: MutableState<String?>,
    private val status: MutableState<String>,
    private val scopeSel: MutableState<String>,
    private val bookings: MutableState<List<Booking>?>,
) : suspend (CoroutineScope) -> Unit {
    /**
     * The scope parameter goes unused here.
     */
    override suspend fun invoke(scope: CoroutineScope) =
        appointmentsScreenLoad(loading, error, status, scopeSel, bookings)
}
