/*
 * The pieces of the appointment edit form (AppointmentEditScreen) that the new-booking form does
 * not share: the staff picker and the day's other bookings. The day and time and the contact
 * fields are the new-booking form's (DateTimeFields, ContactFields).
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
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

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
