/*
 * No-argument callback bound to one booking that records it as the opened booking when run.
 */
package com.draledex.app

import androidx.compose.runtime.MutableState

internal class OpenAppointmentAction(
    private val booking: Booking,
    private val opened: MutableState<Booking?>,
) : () -> Unit {
    override fun invoke() = appointmentsScreenSetOpened(opened, booking)
}
