/*
 * The new-booking screen's other cards: the team picker, the client's contact and notes (also the
 * edit screen's, which holds plain values and callbacks), and the day's booked times.
 */
package com.draledex.app

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Who does the booking: "Anyone" (0) or one of [team], kept in [staffId]. */
@Composable
fun TeamFields(team: List<BookableStaff>, staffId: MutableIntState) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        CardTitle("Team")
        Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(7.dp)) {
            TradeChip("Anyone", staffId.intValue == 0) { staffId.intValue = 0 }
            team.forEach { s -> TradeChip(s.name, staffId.intValue == s.id) { staffId.intValue = s.id } }
        }
    }
}

/** The client's name, phone, email and the booking's notes, each written back through its callback. */
@Composable
fun ContactFields(
    name: String, phone: String, email: String, note: String,
    onName: (String) -> Unit, onPhone: (String) -> Unit, onEmail: (String) -> Unit, onNote: (String) -> Unit,
) {
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        CardTitle("Customer")
        Field("Name", name, onName)
        Field("Phone", phone, onPhone, keyboardType = KeyboardType.Phone)
        Field("Email", email, onEmail, keyboardType = KeyboardType.Email)
        Field("Notes", note, onNote, singleLine = false)
    }
}

/** [ContactFields] over the new-booking screen's states. */
@Composable
fun ContactFields(name: MutableState<String>, phone: MutableState<String>, email: MutableState<String>, notes: MutableState<String>) =
    ContactFields(name.value, phone.value, email.value, notes.value,
        { name.value = it }, { phone.value = it }, { email.value = it }, { notes.value = it })

/** The day's bookings, so a free time can be seen before booking. */
@Composable
fun BookedFields(booked: List<BookedSlot>) {
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        CardTitle("On the day")
        booked.forEach { b ->
            Text("${b.time} · ${b.service} · ${b.customer}", color = MFA.ink, fontSize = 14.sp)
            Text("${b.minutes} min", color = MFA.ink2, fontSize = 12.sp)
        }
    }
}
