/*
 * The pieces of the appointment edit form (AppointmentEditScreen) in the smallest form its calls
 * need: the day and time, the staff picker, the client's contact with the private note, the
 * day's other bookings and a card's title. The new-booking form (issue 8) calls DateTimeFields and
 * ContactFields too, in another form; the two are joined when both are in the build.
 */
package com.draledex.app

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** A card's title line. */
@Composable
fun CardTitle(text: String) {
    Text(text, color = MFA.ink, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
}

/**
 * The day (yyyy-MM-dd) and time (HH:mm) of a booking, with [timeAltHint] under them when given.
 * [durationMin] and [onPickSlot] serve a slot picker that this form does not show.
 */
@Composable
fun DateTimeFields(
    date: String, onDate: (String) -> Unit,
    time: String, onTime: (String) -> Unit,
    durationMin: Int?,
    timeAltHint: String?,
    onPickSlot: (Pair<String, String>) -> Unit,
) {
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        CardTitle("When")
        Field("Day (yyyy-mm-dd)", date, onDate, keyboardType = KeyboardType.Number)
        Field("Time (24h)", time, onTime, keyboardType = KeyboardType.Number, placeholder = "14:00")
        timeAltHint?.let { Text(it, color = MFA.brand, fontSize = 12.sp) }
    }
}

/** Who does the booking: one chip per bookable team member, [staffId] picked. */
@Composable
fun StaffFields(team: List<BookableStaff>, staffId: Int, onPick: (Int) -> Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        CardTitle("With")
        Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(7.dp)) {
            team.forEach { s -> TradeChip(s.name, s.id == staffId) { onPick(s.id) } }
        }
    }
}

/** The client's name, phone and email, and the shop's private note on the booking. */
@Composable
fun ContactFields(
    name: String, phone: String, email: String, note: String,
    onName: (String) -> Unit, onPhone: (String) -> Unit, onEmail: (String) -> Unit, onNote: (String) -> Unit,
) {
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        CardTitle("Client")
        Field("Name", name, onName)
        Field("Phone", phone, onPhone, keyboardType = KeyboardType.Phone)
        Field("Email", email, onEmail, keyboardType = KeyboardType.Email)
        Field("Private note", note, onNote, singleLine = false, supporting = "Only your team sees this.")
    }
}

/** The day's other bookings, so a clash can be seen before saving. */
@Composable
fun BookedSlotsWarning(booked: List<BookedSlot>) {
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        CardTitle("Already booked that day")
        booked.forEach { b ->
            Text("${b.time} · ${b.minutes} min · ${b.service} · ${b.customer}", color = MFA.ink2, fontSize = 13.sp)
        }
    }
}
