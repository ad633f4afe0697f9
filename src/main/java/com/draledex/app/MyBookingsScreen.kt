/*
 * The client's Appointments tab: their bookings still to come or past, switched by two chips, each
 * opening its detail in the client's view (AppointmentDetailScreen with forShop = false), where a
 * quoted price or a deposit is paid or the booking cancelled. The list loads again on the way back.
 */
package com.draledex.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** The client's bookings, upcoming or past; one opens in the client's view of its detail. */
@Composable
fun MyBookingsScreen(session: SessionViewModel) {
    var scope by rememberSaveable { mutableStateOf("upcoming") }
    var bookings by remember { mutableStateOf<List<Booking>?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    var opened by remember { mutableStateOf<Booking?>(null) }
    var reload by remember { mutableIntStateOf(0) }

    opened?.let {
        AppointmentDetailScreen(it, forShop = false, onBack = { opened = null })
        return
    }
    // This leaves the composition while a detail is open, so the list loads again on the way back.
    LaunchedEffect(scope, reload) {
        error = null
        try { bookings = Api.myBookings(scope) } catch (e: Exception) { error = e.message }
    }
    Column(Modifier.fillMaxSize()) {
        Row(Modifier.fillMaxWidth().padding(horizontal = MFA.pad, vertical = 10.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            TradeChip("Upcoming", scope == "upcoming") { scope = "upcoming"; bookings = null }
            TradeChip("Past", scope == "past") { scope = "past"; bookings = null }
        }
        val list = bookings
        when {
            error != null -> ErrorState(error ?: "") { reload++ }
            list == null -> {}
            list.isEmpty() -> EmptyState(
                if (scope == "upcoming") "Nothing booked yet" else "No past appointments",
                if (scope == "upcoming") "Book a time from the Book tab." else null,
            )
            else -> LazyColumn(contentPadding = PaddingValues(horizontal = MFA.pad, vertical = 4.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                items(list, key = { it.id }) { b -> BookingRow(b, showCustomer = false) { opened = b } }
            }
        }
    }
}
