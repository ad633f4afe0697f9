/*
 * Sets one booking's status to the target value, then reloads the list, bumps dayToken and
 * refreshes the session, with working marking the booking while this runs.
 */
package com.draledex.app

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal class SetBookingStatusAction(
    private val booking: Booking,
    private val to: String,
    private val session: SessionViewModel,
    private val working: MutableState<Int?>,
    private val loading: MutableState<Boolean>,
    private val error: MutableState<String?>,
    private val status: MutableState<String>,
    private val scopeSel: MutableState<String>,
    private val bookings: MutableState<List<Booking>?>,
    private val dayToken: MutableIntState,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
      // Set before the request, so working holds this booking's id for the whole call.
      appointmentsScreenSetWorking(working, booking.id)
      try {
          Api.setBookingStatus(booking.id, to)
          appointmentsScreenLoad(loading, error, status, scopeSel, bookings)
          // Increments dayToken, for example from 3 to 4, only after both the status change and
          // the reload succeed.
          appointmentsScreenSetDayToken(dayToken, appointmentsScreenDayToken(dayToken) + 1)
          session.refresh()
      } catch (e: Exception) {
          // Any failure from the request, reload or refresh goes to the session banner instead of
          // propagating.
          session.banner = e.message
      }
      // Runs after both success and a caught failure, so working is always cleared.
      appointmentsScreenSetWorking(working, null)
    }
}
