/*
 * Matches an unmatched card's payment to a booking through the Api and reports the result through
 * shared Compose state: a busy flag, a note, the charge state and the current booking.
 */
package com.draledex.app

import androidx.compose.runtime.MutableState

class MatchCardPaymentAction(
    private val booking: Booking,
    private val card: UnmatchedCard,
    private val takingMoney: MutableState<Boolean>,
    private val moneyNote: MutableState<String?>,
    private val money: MutableState<ChargeState?>,
    private val onChanged: (Booking) -> Unit,
    private val current: MutableState<Booking>,
) {
    suspend fun run() {
        // The busy flag is set and the old note cleared before the call, so no stale message shows
        // while it runs.
        takingMoney.value = true
        moneyNote.value = null
        try {
            val r = Api.matchCardPayment(booking.id, card.id)
            money.value = r
            val updated = r.booking
            // The returned booking may be null, and only a non-null one replaces current and is
            // passed to onChanged.
            if (updated != null) {
                current.value = updated
                onChanged(updated)
            }
            moneyNote.value = r.message
        } catch (e: Exception) {
            moneyNote.value = e.message
        }
        // Runs after both success and a caught exception, so the busy flag is reset either way.
        takingMoney.value = false
    }
}
