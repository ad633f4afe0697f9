/*
 * The work behind a booking's detail (AppointmentDetailScreen): deleting it, charging the card on
 * file or a fee, opening the pay page of a quoted price or a deposit, the client's cancel with its
 * preview, and the label-value row its cards are made of. Each helper reports only through the callbacks or states it is handed.
 */
package com.draledex.app

import android.content.Context
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch

/** One row of a detail card: the label on the left, the value on the right. */
@Composable
fun SummaryRow(label: String, value: String) {
    Row(Modifier.fillMaxWidth()) {
        Text(label, color = MFA.ink2, fontSize = 13.sp, modifier = Modifier.weight(1f))
        Text(value, color = MFA.ink, fontSize = 13.sp, fontWeight = FontWeight.SemiBold, textAlign = TextAlign.End, modifier = Modifier.weight(1.4f))
    }
}

/** Deletes [b]; on success tells the caller and leaves the detail, else hands the message to [onError]. */
suspend fun deleteAppointment(b: Booking, onDeleted: () -> Unit, onBack: () -> Unit, onError: (String?) -> Unit) {
    onError(null)
    try {
        Api.deleteBooking(b.id)
        onDeleted()
        onBack()
    } catch (e: Exception) {
        onError(e.message)
    }
}

/**
 * Charges what is due on [booking] to the card on file ([state] is what the confirm showed); the
 * new charge state, the booking it returns (through [onUpdated], which tells the caller) and its
 * message are handed back, the busy flag around the call.
 */
@Suppress("UNUSED_PARAMETER")
suspend fun chargeCard(
    booking: Booking,
    state: ChargeState,
    onState: (ChargeState) -> Unit,
    onBusy: (Boolean) -> Unit,
    onNote: (String?) -> Unit,
    onUpdated: (Booking) -> Unit,
    onChanged: (Booking) -> Unit,
) {
    onBusy(true)
    onNote(null)
    try {
        val r = Api.chargeCard(booking.id)
        onState(r)
        r.booking?.let(onUpdated)
        onNote(r.message)
    } catch (e: Exception) {
        onNote(e.message)
    }
    onBusy(false)
}

/** Charges [booking]'s fee due to the card on file; the new charge state goes to [onState], the updated booking to [onUpdated], a failure to [onError]. */
@Suppress("UNUSED_PARAMETER")
suspend fun chargeFee(
    booking: Booking,
    onChanged: (Booking) -> Unit,
    onState: (ChargeState) -> Unit,
    onBusy: (Boolean) -> Unit,
    onError: (String?) -> Unit,
    onNote: (String?) -> Unit,
    onUpdated: (Booking) -> Unit,
) {
    onBusy(true)
    onError(null)
    try {
        val r = Api.chargeFee(booking.id)
        onState(r)
        r.booking?.let(onUpdated)
        onNote(r.message)
    } catch (e: Exception) {
        onError(e.message)
    }
    onBusy(false)
}

/** How opening a booking's pay page went. */
sealed class PayOutcome {
    /** The pay page is open in the browser. */
    object Complete : PayOutcome()
    /** It could not be opened; [message] says why. */
    class Failed(val message: String?) : PayOutcome()
}

/** Paying a booking's price (a quote) or deposit on its pay page, which the browser shows. */
object QuoteFlow {
    /** Fetches [b]'s pay link and opens it in the browser. */
    suspend fun openPaySheet(b: Booking, context: Context): PayOutcome = try {
        openUrl(context, Api.payLink(b.id))
        PayOutcome.Complete
    } catch (e: Exception) {
        PayOutcome.Failed(e.message)
    }

    /** The message for an outcome that is not Complete, or null. */
    fun explain(o: PayOutcome): String? = (o as? PayOutcome.Failed)?.let { it.message ?: "The payment page could not be opened." }
}

/** Opens [b]'s deposit on its pay page; [opening] while the link is fetched, [payError] if it fails. */
suspend fun startDepositPayment(b: Booking, ctx: Context, opening: MutableState<Boolean>, payError: MutableState<String?>) {
    opening.value = true
    payError.value = null
    val outcome = QuoteFlow.openPaySheet(b, ctx)
    opening.value = false
    if (outcome != PayOutcome.Complete) payError.value = QuoteFlow.explain(outcome)
}

/**
 * The client's "Cancel booking": shows first what cancelling [b] would mean (Api.cancelPreview),
 * and cancels it on confirm, handing the cancelled booking to [onCancelled].
 */
@Composable
fun CancelBookingButton(b: Booking, onCancelled: (Booking) -> Unit) {
    val scope = rememberCoroutineScope()
    var preview by remember { mutableStateOf<CancelPreview?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    TextButton(onClick = {
        error = null
        scope.launch { try { preview = Api.cancelPreview(b.id) } catch (e: Exception) { error = e.message } }
    }) { Text("Cancel booking", color = MFA.danger) }
    error?.let { Note(it) }
    preview?.let { p ->
        AlertDialog(
            onDismissRequest = { preview = null },
            confirmButton = {
                // With no way to cancel there is only the way back.
                if (p.canCancel) TextButton(onClick = {
                    preview = null
                    scope.launch { try { onCancelled(Api.cancelBooking(b.id)) } catch (e: Exception) { error = e.message } }
                }) { Text("Cancel booking", color = MFA.danger) }
            },
            dismissButton = { TextButton(onClick = { preview = null }) { Text("Keep it") } },
            title = { Text(if (p.canCancel) "Cancel this booking?" else "This can't be cancelled here", color = MFA.ink) },
            text = {
                Text(listOf(p.reason, p.consequence, p.policy).filter { it.isNotEmpty() }.joinToString("\n\n"), color = MFA.ink2, fontSize = 13.sp)
            },
            containerColor = MFA.card,
        )
    }
}
