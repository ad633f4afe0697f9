/*
 * The client's screen for moving one upcoming booking to another time: the booking, its date and
 * time prefilled, and a Move button. The server alone decides whether the new time is free and
 * within the shop's hours; its refusal shows here, and its message goes back to the caller.
 */
package com.draledex.app

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import kotlinx.coroutines.launch

/** Moves [booking] to a date and time the client types; [onMoved] gets the server's message. */
@Composable
fun MoveBookingScreen(booking: Booking, onBack: () -> Unit, onMoved: (message: String) -> Unit) {
    val scope = rememberCoroutineScope()
    // booking.at reads "yyyy-MM-ddTHH:mm", so the fields start at the booking's own date and time.
    var date by remember { mutableStateOf(booking.at?.take(10).orEmpty()) }
    var time by remember { mutableStateOf(booking.at?.substringAfter('T', "")?.take(5).orEmpty()) }
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    // Shape only, as the team's edit screen checks; whether the time is free is the server's to say.
    val ok = date.matches(Regex("^\\d{4}-\\d{2}-\\d{2}$")) && time.matches(Regex("^([01]\\d|2[0-3]):[0-5]\\d$"))

    ManageScaffold("Move booking", onBack) {
        BookingRow(booking, showCustomer = false)
        Field("Date", date, { date = it }, placeholder = "yyyy-mm-dd")
        Field("Time", time, { time = it }, placeholder = "hh:mm")
        Banner(error)
        PrimaryButton("Move", busy = busy, enabled = ok) {
            scope.launch {
                busy = true; error = null
                try { onMoved(Api.moveBooking(booking.id, date, time)) } catch (e: Exception) { error = e.message }
                busy = false
            }
        }
    }
}
