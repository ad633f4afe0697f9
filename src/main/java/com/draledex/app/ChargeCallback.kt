/*
 * Wraps a charge click as a plain no-argument function, so it can be passed wherever a () -> Unit
 * click handler is expected.
 */
package com.draledex.app

import kotlinx.coroutines.CoroutineScope

class ChargeCallback(
    private val scope: CoroutineScope,
    private val booking: Booking,
    private val card: UnmatchedCard,
    private val takingMoney: androidx.compose.runtime.MutableState<Boolean>,
    private val moneyNote: androidx.compose.runtime.MutableState<String?>,
    private val money: androidx.compose.runtime.MutableState<com.draledex.app.ChargeState?>,
    private val onChanged: (Booking) -> Unit,
    private val current: androidx.compose.runtime.MutableState<Booking>,
) : () -> Unit {
    /**
     * Every invocation forwards the same captured scope, booking, card and states, unchanged, to
     * ChargeRequest.handleClick.
     */
    override fun invoke() = ChargeRequest.handleClick(scope, booking, card, takingMoney, moneyNote, money, onChanged, current)
}
