/*
 * Serves as the item body of a lazy list. It picks the booking at the given index, shows it as a
 * tappable row, and adds a row of status buttons for bookings that are still pending or confirmed.
 * Every shared state holder is passed unchanged to action, together with each button's label,
 * colour and target status string.
 */
package com.draledex.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope

/** Renders a single [Booking] row plus its action buttons (Confirm / Complete / Cancel). */
internal class AppointmentsBookingItem(
    private val items: List<Booking>,
    private val opened: MutableState<Booking?>,
    private val canRunBook: Boolean,
    private val canCloseOut: Boolean,
    private val scope: CoroutineScope,
    private val status: MutableState<String>,
    private val scopeSel: MutableState<String>,
    private val session: SessionViewModel,
    private val working: MutableState<Int?>,
    private val loading: MutableState<Boolean>,
    private val error: MutableState<String?>,
    private val bookings: MutableState<List<Booking>?>,
    private val dayToken: MutableIntState,
) {
    // A plain class with a composable invoke: a class can't implement a composable function type,
    // so the list's item lambda calls it.
    @Composable
    operator fun invoke(itemScope: LazyItemScope, index: Int) {
        // items[index] throws if index falls outside items, so the list that calls this must be
        // sized from this same list.
        val b = items[index]
        Column {
            // remember keyed on b keeps one click lambda across recompositions until a different
            // booking occupies this slot; a tap stores that booking in opened.
            BookingRow(b, onClick = remember(b) { OpenAppointmentAction(b, opened) })
            // A booking with any other status gets only its row, with no spacer and no buttons.
            if (b.status == "pending" || b.status == "confirmed") {
                Spacer(Modifier.height(8.dp))
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Confirm needs both canRunBook and pending status, so a confirmed booking
                    // never shows it.
                    if (canRunBook && b.status == "pending") action(
                        b,
                        scope,
                        status,
                        scopeSel,
                        session,
                        working,
                        loading,
                        error,
                        bookings,
                        dayToken,
                        "Confirm",
                        MFA.ok,
                        "confirmed",
                    )
                    // Complete is gated only by canCloseOut, so it also appears on pending
                    // bookings; with both flags true, a pending booking shows Confirm, Complete
                    // and Cancel.
                    if (canCloseOut) action(
                        b,
                        scope,
                        status,
                        scopeSel,
                        session,
                        working,
                        loading,
                        error,
                        bookings,
                        dayToken,
                        "Complete",
                        MFA.brand,
                        "completed",
                    )
                    // Cancel shares Confirm's flag but not its status check, so it shows for both
                    // pending and confirmed bookings.
                    if (canRunBook) action(
                        b,
                        scope,
                        status,
                        scopeSel,
                        session,
                        working,
                        loading,
                        error,
                        bookings,
                        dayToken,
                        "Cancel",
                        MFA.danger,
                        "cancelled",
                    )
                }
            }
        }
    }
}
