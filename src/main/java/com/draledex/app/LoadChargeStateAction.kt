/*
 * Fetches the booking's charge state and writes it into shared Compose state, storing null
 * whenever the call throws.
 */
package com.draledex.app

import androidx.compose.runtime.MutableState

class LoadChargeStateAction(
    private val booking: Booking,
    private val money: MutableState<ChargeState?>,
) {
    suspend fun run() {
        val charge = try { Api.chargeState(booking.id) } catch (e: Exception) { null }
        money.value = charge
    }
}
