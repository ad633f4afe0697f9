/*
 * Wraps the click that records an unmatched card payment as a plain no-argument function, so it
 * can be passed wherever a () -> Unit click handler is expected.
 */
package com.draledex.app

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class MatchCardPaymentClick(
    private val scope: CoroutineScope,
    private val booking: Booking,
    private val card: UnmatchedCard,
    private val takingMoney: MutableState<Boolean>,
    private val moneyNote: MutableState<String?>,
    private val money: MutableState<ChargeState?>,
    private val onChanged: (Booking) -> Unit,
    private val current: MutableState<Booking>,
) : () -> Unit {
    /**
     * Every invocation records the same captured card against the booking, in the captured scope,
     * through MatchCardPaymentAction, which reports into the same states.
     */
    override fun invoke() { scope.launch { MatchCardPaymentAction(booking, card, takingMoney, moneyNote, money, onChanged, current).run() } }
}
