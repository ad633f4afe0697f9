/*
 * Shows an edit form for an existing booking, with date, time, staff and contact fields held in
 * saveable state seeded from that booking. Two effects feed it. One fetches the booking's internal
 * note once per booking id. The other refetches the day's form data (team and booked slots)
 * whenever a well-formed date is entered. Save calls Api.editBooking on the composition scope; a
 * clash on a normal save opens a dialog whose confirm re-runs save with force set, and success
 * hands the server's booking and message to onSaved.
 */
package com.draledex.app

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch

/**
 * Full reschedule / edit screen — date + time + staff + the customer's contact.
 * Pre-fills from the booking and warm-loads its private internal note. Price is
 * never touched. On a clash, asks before booking anyway.
 */
@Composable
fun AppointmentEditScreen(booking: Booking, onBack: () -> Unit, onSaved: (Booking, String) -> Unit) {
    val scope = rememberCoroutineScope()
    // booking.at is read as starting with a yyyy-MM-dd date, so its first ten characters are the
    // date; with no timestamp, today is used. These initial values are also the baseline that
    // timeMoved compares against.
    val initialDate = booking.at?.take(10) ?: isoToday()
    val initialTime = isoTimeOf(booking.at)

    // The holders are kept apart from the values so that the save (appointmentEditScreenSave) can
    // read and write them.
    val dateState = rememberSaveable { mutableStateOf(initialDate) }
    val timeState = rememberSaveable { mutableStateOf(initialTime) }
    val staffIdState = rememberSaveable { mutableIntStateOf(booking.staffId) }
    val nameState = rememberSaveable { mutableStateOf(booking.customerName.orEmpty()) }
    val phoneState = rememberSaveable { mutableStateOf(booking.customerPhone.orEmpty()) }
    val emailState = rememberSaveable { mutableStateOf(booking.customerEmail.orEmpty()) }
    val noteState = rememberSaveable { mutableStateOf(booking.internalNote.orEmpty()) }
    var date by dateState
    var time by timeState
    var staffId by staffIdState
    var name by nameState
    var phone by phoneState
    var email by emailState
    var note by noteState
    // These use remember, not rememberSaveable, so they reset when state is restored; form is then
    // refetched by the date effect.
    var form by remember { mutableStateOf<NewBookingForm?>(null) }
    val clashState = remember { mutableStateOf<String?>(null) }
    val busyState = remember { mutableStateOf(false) }
    val errorState = remember { mutableStateOf<String?>(null) }
    var clash by clashState
    val busy by busyState
    // If list rows already carried a non-null note, treat this as loaded so the
    // warm-fetch effect doesn't fetch it again.
    var noteLoaded by remember { mutableStateOf(booking.internalNote != null) }

    // Warm-load the internal note from the booking endpoint.
    // noteLoaded guards against a second fetch.
    LaunchedEffect(booking.id) {
        if (noteLoaded) return@LaunchedEffect
        noteLoaded = true
        // A failed fetch leaves the prefilled note in place, and because noteLoaded is already
        // true the fetch is not retried.
        val warm = runCatching { Api.booking(booking.id) }.getOrNull()
        if (warm != null) note = warm.internalNote.orEmpty()
    }

    // Both checks test shape only, so "9999-99-99" passes dateOK; the time pattern limits hours to
    // 00–23 and minutes to 00–59, so "24:00" fails.
    val dateOK = date.matches(Regex("^\\d{4}-\\d{2}-\\d{2}$"))
    val timeOK = time.matches(Regex("^([01]\\d|2[0-3]):[0-5]\\d$"))
    // The server alone checks for clashes; timeMoved only drives the hint
    // shown under the date and time.
    val canSave = name.isNotBlank() && dateOK && timeOK && !busy
    // For example, keeping the date and moving 10:00 to 10:30 sets timeMoved; moving back to 10:00
    // clears it.
    val timeMoved = dateOK && timeOK && (date != initialDate || time != initialTime)

    // Keyed on date, so each edit restarts it; partial dates skip the fetch and keep the previous
    // form, while a failed fetch sets form to null, hiding the staff card and booked-slot warning.
    LaunchedEffect(date) {
        if (!dateOK) return@LaunchedEffect
        form = runCatching { Api.newBookingForm(date) }.getOrNull()
    }

    // force books even when the server reports a clash.
    suspend fun save(force: Boolean) = appointmentEditScreenSave(
        booking, onSaved, busyState, errorState, dateState, timeState, staffIdState,
        nameState, emailState, phoneState, noteState, clashState, force,
    )

    clash?.let { message ->
        AlertDialog(
            onDismissRequest = { clash = null },
            confirmButton = {
                TextButton(onClick = {
                    clash = null
                    scope.launch { save(true) }
                }) { Text("Book anyway", color = MFA.goldLine, fontWeight = FontWeight.Bold) }
            },
            dismissButton = {
                TextButton(onClick = { clash = null }) { Text("Keep editing") }
            },
            title = { Text("That time clashes", color = MFA.ink, fontWeight = FontWeight.Bold, fontSize = 16.sp) },
            text = { Text(message, color = MFA.ink2, fontSize = 13.sp) },
            containerColor = MFA.card,
        )
    }

    ManageScaffold("Change appointment", onBack) {
        MfaCard {
            DateTimeFields(
                date = date, onDate = { date = it },
                time = time, onTime = { time = it },
                durationMin = null,
                timeAltHint = if (timeMoved) "We'll check that time is still free." else null,
                onPickSlot = { date = it.first; time = it.second },
            )
        }
        // The staff picker appears only when the day's form lists a team; otherwise staffId keeps
        // the booking's value.
        form?.team.orEmpty().takeIf { it.isNotEmpty() }?.let { team ->
            MfaCard { StaffFields(team, staffId) { staffId = it } }
        }
        MfaCard { ContactFields(name, phone, email, note, onName = { name = it }, onPhone = { phone = it }, onEmail = { email = it }, onNote = { note = it }) }
        // The booking being edited is filtered out so its own current slot never shows as a
        // conflict.
        form?.booked.orEmpty().filter { it.id != booking.id }.takeIf { it.isNotEmpty() }?.let { booked ->
            MfaCard { BookedSlotsWarning(booked) }
        }

        Banner(errorState.value)
        PrimaryButton(if (busy) "Saving…" else "Save", enabled = canSave, busy = busy) {
            scope.launch { save(false) }
        }
        Spacer(Modifier.height(24.dp))
    }
}

/**
 * Saves the edit form's values to [booking] through Api.editBooking, [force] booking even over a
 * clash; the form's Save and "Book anyway" and SaveButtonContent run it.
 */
internal suspend fun appointmentEditScreenSave(
    booking: Booking,
    onSaved: (Booking, String) -> Unit,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
    date: MutableState<String>,
    time: MutableState<String>,
    staffId: MutableIntState,
    name: MutableState<String>,
    email: MutableState<String>,
    phone: MutableState<String>,
    note: MutableState<String>,
    clash: MutableState<String?>,
    force: Boolean,
) {
    // busy makes canSave false, so Save cannot start a second request while one is running.
    busy.value = true; error.value = null
    try {
        // Email is trimmed and lowercased, the other text fields only trimmed; no price is
        // sent.
        val (saved, message) = Api.editBooking(
            booking.id, date.value, time.value, staffId.intValue, name.value.trim(), email.value.trim().lowercase(),
            phone.value.trim(), note.value.trim(), force,
        )
        onSaved(saved, message)
    } catch (e: Api.Failure) {
        // A clash on a normal save asks the user (Keep editing / Book anyway);
        // on a forced save it is shown as an error.
        if (e.clash != null && !force) clash.value = e.error else error.value = e.error
    } catch (e: Exception) {
        error.value = e.message
    }
    // Reached after success, a caught failure, or a clash, so the button is re-enabled in
    // every case.
    busy.value = false
}

/**
 * Takes the five characters after 'T', so "…T09:30:00" gives "09:30"; null, no 'T', or a result
 * that isn't a valid HH:mm falls back to "10:00".
 */
private fun isoTimeOf(at: String?): String = (at?.substringAfter('T', "")?.take(5).orEmpty())
    .takeIf { it.matches(Regex("^([01]\\d|2[0-3]):[0-5]\\d$")) } ?: "10:00"
