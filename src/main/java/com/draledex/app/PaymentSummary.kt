/*
 * Renders the payment block of an appointment detail screen from one ChargeState snapshot, and
 * shares its mutable states with the helpers that do the money work. Tapping an unmatched
 * card-machine payment or the card-link button launches MatchCardPaymentAction or AskForCardAction in
 * the given scope. Those calls receive takingMoney, moneyNote and chargeState, so the helpers can
 * report back through them. The charge button only sets askCharge. Every action here is disabled
 * while takingMoney is true, and the bottom note shows whatever moneyNote holds.
 */
package com.draledex.app

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The payment section: how much is still owed, what has already been taken,
 * card-machine payments that can be recorded against the visit, the card
 * actions when they apply, and the latest money note.
 */
@Composable
internal fun PaymentSummary(
    charge: ChargeState,
    booking: Booking,
    currentBooking: MutableState<Booking>,
    takingMoney: MutableState<Boolean>,
    moneyNote: MutableState<String?>,
    chargeState: MutableState<ChargeState?>,
    onChanged: (Booking) -> Unit,
    scope: CoroutineScope,
    askCharge: MutableState<Boolean>,
) {
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            modifier = Modifier.fillMaxWidth(),
        ) {
            // A dueCents of zero or below reads as settled. For example, 0 shows "Settled" in the
            // ok colour, while 2500 shows "Still owed" with the amount in ink.
            Text(
                if (charge.dueCents > 0) "Still owed" else "Settled",
                color = MFA.ink,
                fontSize = 15.sp,
                fontWeight = FontWeight.SemiBold,
                modifier = Modifier.weight(1f),
            )
            Text(
                money(charge.dueCents),
                color = if (charge.dueCents > 0) MFA.ink else MFA.ok,
                fontSize = 17.sp,
                fontWeight = FontWeight.SemiBold,
            )
        }
        // The paid line is hidden entirely until some money has been taken.
        if (charge.paidCents > 0) {
            Text(
                "${money(charge.paidCents)} already taken, including any deposit.",
                color = MFA.inkMuted,
                fontSize = 11.sp,
            )
        }

        // Card-machine payments not yet matched to this visit; tapping one records it.
        if (charge.unmatched.isNotEmpty()) {
            HorizontalDivider(color = MFA.line)
            Text(
                "Taken on your card machine?",
                color = MFA.ink2,
                fontSize = 13.sp,
                fontWeight = FontWeight.SemiBold,
            )
            // Each unmatched payment gets its own tappable row. When the list is empty, the whole
            // block, including both dividers, is skipped.
            charge.unmatched.forEach { payment ->
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable(
                            enabled = !takingMoney.value,
                            // The recording runs in the passed-in scope rather than inside the
                            // click handler. It is given the original booking plus the
                            // currentBooking holder and onChanged, so it can pass on the updated
                            // booking.
                            onClick = MatchCardPaymentClick(
                                scope, booking, payment, takingMoney, moneyNote,
                                chargeState, onChanged, currentBooking,
                            ),
                        )
                        .padding(vertical = 8.dp),
                ) {
                    Text(
                        money(payment.cents),
                        color = MFA.ink,
                        fontSize = 15.sp,
                        fontWeight = FontWeight.SemiBold,
                    )
                    Spacer(Modifier.width(8.dp))
                    // Empty parts are dropped before joining so no stray separator appears. For
                    // example, when_ "10:42" with an empty card gives "10:42", and both present
                    // give "10:42 · card".
                    Text(
                        listOf(payment.when_, payment.card)
                            .filter { it.isNotEmpty() }
                            .joinToString(" · "),
                        color = MFA.inkMuted,
                        fontSize = 12.sp,
                        modifier = Modifier.weight(1f),
                    )
                    Text(
                        "Record it",
                        color = MFA.brand,
                        fontSize = 13.sp,
                        fontWeight = FontWeight.SemiBold,
                    )
                }
            }
            Text(
                "Nothing is charged — this records money you have already taken.",
                color = MFA.inkMuted,
                fontSize = 11.sp,
            )
            HorizontalDivider(color = MFA.line)
        }

        // These branches are exclusive and checked in order. The charge button wins when charging
        // is possible and something is owed, then the card-link offer, then the not-connected
        // note. With card payments on and neither action applicable, nothing is shown here.
        if (charge.canCharge && charge.dueCents > 0) {
            // Only asks for the charge; the confirmation is shown elsewhere.
            Button(
                onClick = { askCharge.value = true },
                enabled = !takingMoney.value,
                shape = CircleShape,
                colors = ButtonDefaults.buttonColors(containerColor = MFA.brand),
                modifier = Modifier.fillMaxWidth(),
            ) {
                // The button content gets the charge and takingMoney along with the layout.
                with(ChargeButtonContent(charge, takingMoney)) { Content() }
            }
        } else if (charge.canAskForCard) {
            // The link request goes straight out on tap, with no confirmation step, unlike the
            // charge.
            OutlinedButton(
                onClick = {
                    scope.launch { AskForCardAction(booking, takingMoney, moneyNote, chargeState).run() }
                },
                enabled = !takingMoney.value,
                shape = CircleShape,
                modifier = Modifier.fillMaxWidth(),
            ) {
                with(AskForCardLabel(takingMoney)) { Content() }
            }
            Text(
                "Emails them a link to save a card. Nothing is charged — once it is saved you can take payment here.",
                color = MFA.inkMuted,
                fontSize = 11.sp,
            )
        } else if (!charge.cardPaymentsOn) {
            Text(
                "Card payments are not connected yet, so this can only be recorded by hand.",
                color = MFA.inkMuted,
                fontSize = 11.sp,
            )
        }

        // A null note shows nothing, so clearing moneyNote removes the message.
        moneyNote.value?.let { Note(it) }
    }
}
