/*
 * Asks the booking's client through the Api to save a card, setting the busy flag around the call
 * and storing the returned charge state and message.
 */
package com.draledex.app

import androidx.compose.runtime.MutableState

class AskForCardAction(
    private val booking: Booking,
    private val takingMoney: MutableState<Boolean>,
    private val moneyNote: MutableState<String?>,
    private val money: MutableState<ChargeState?>,
) {
    suspend fun run() {
        takingMoney.value = true
        moneyNote.value = null
        try {
            val r = Api.askForCard(booking.id)
            money.value = r
            moneyNote.value = r.message
        } catch (e: Exception) {
            // On failure the charge state keeps its previous value, and only the note shows the
            // exception message.
            moneyNote.value = e.message
        }
        takingMoney.value = false
    }
}
