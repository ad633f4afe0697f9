/*
 * Builds the screen for creating a booking: the chosen date drives a fetch of a form listing
 * services, team and existing bookings, and the user's picks are held in Compose state. Book sends
 * a request with confirm false. A clash reply opens a dialog that either resends the same request
 * with confirm true or joins a waitlist for that date. A waitlist reply opens a final dialog that
 * leaves through onCreated, as does a clash-free booking. All dialogs and the button read and
 * write the same state holders, so whichever path runs always sees the current picks.
 */
package com.draledex.app

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.Calendar
import kotlin.math.max
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch

/**
 * The date defaults to the device's local today; onCreated runs after a successful booking or
 * after the waitlist note is dismissed.
 */
@Composable
fun NewBookingScreen(date: String = todayIso(), onBack: () -> Unit, onCreated: () -> Unit) {
    val scope = rememberCoroutineScope()
    val whenDate = rememberSaveable { mutableStateOf(date) }
    val whenTime = rememberSaveable { mutableStateOf("10:00") }
    val picked = remember { mutableStateOf(setOf<Int>()) }
    val staffId = remember { mutableIntStateOf(0) }
    val cName = rememberSaveable { mutableStateOf("") }
    val cPhone = rememberSaveable { mutableStateOf("") }
    val cEmail = rememberSaveable { mutableStateOf("") }
    val notes = rememberSaveable { mutableStateOf("") }
    val form = remember { mutableStateOf<NewBookingForm?>(null) }
    val clashMsg = remember { mutableStateOf<String?>(null) }
    val waitlistDone = remember { mutableStateOf<String?>(null) }
    val loading = remember { mutableStateOf(true) }
    val saving = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }

    // Checks shape only: four, two and two digits joined by dashes, with no check that the month
    // or day exist.
    val dateOk = Regex("""^\d{4}-\d{2}-\d{2}$""").matches(whenDate.value)
    // Accepts 24-hour times with two-digit hours, so "09:30" and "23:59" pass while "9:30" and
    // "24:00" fail.
    val timeOk = Regex("""^([01]\d|2[0-3]):[0-5]\d$""").matches(whenTime.value)

    // Refetch the form whenever the date changes.
    LaunchedEffect(whenDate.value) {
        // An invalid date skips the fetch and leaves form, error and loading as they were.
        if (!dateOk) return@LaunchedEffect
        loading.value = true
        try {
            val f = Api.newBookingForm(whenDate.value)
            form.value = f; error.value = null
            // Default the time to the server's current time when booking for today.
            if (f.nowDate == whenDate.value && f.nowTime.isNotEmpty() && whenTime.value == "10:00") {
                whenTime.value = f.nowTime
            }
            // Drops picks for services not offered on the new date, e.g. picked {1,2,5} with
            // offered {1,5} becomes {1,5}.
            val ids = f.services.map { it.id }.toSet()
            picked.value = picked.value.intersect(ids)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // The previous form stays in place, so the cards keep showing the last good fetch
            // beside the banner.
            error.value = e.message
        }
        loading.value = false
    }

    // Any dismissal (OK button or tapping outside) clears the note and leaves via onCreated.
    waitlistDone.value?.let { msg ->
        val done = { waitlistDone.value = null; onCreated() }
        AlertDialog(onDismissRequest = done,
            title = { CardTitle("That time is full — waitlisted") },
            text = { Text(msg, color = MFA.ink2, fontSize = 13.sp) },
            confirmButton = { TextButton(done) { Text("OK") } })
    }
    // Clash dialog: the confirm button books anyway; the dismiss button joins the waitlist.
    clashMsg.value?.let { reason ->
        AlertDialog(onDismissRequest = { clashMsg.value = null },
            title = { CardTitle("Double booking") },
            text = { Text(reason, color = MFA.ink2, fontSize = 13.sp) },
            confirmButton = {
                TextButton({
                    // Closed before the request starts so a second clash reply can set clashMsg
                    // again and reopen the dialog.
                    clashMsg.value = null
                    scope.launch {
                        saving.value = true; error.value = null
                        // Same request as the Book button except confirm is true; with no staff
                        // chosen, staffId is null and staffPick is "none".
                        val res = Api.createBooking(NewBookingIn(
                            staffId = staffId.intValue.takeIf { it > 0 },
                            services = (form.value?.services ?: emptyList()).filter { it.id in picked.value }
                                .map { ServiceChoice(serviceId = it.id, durationMinutes = it.minutes, priceCents = it.priceCents) },
                            customerName = cName.value.trim(), customerPhone = cPhone.value.trim(),
                            customerEmail = cEmail.value.trim(), whenIso = "${whenDate.value}T${whenTime.value}:00",
                            notes = notes.value, staffPick = if (staffId.intValue > 0) null else "none", confirm = true))
                        // Success still reopens the clash dialog when the reply carries a clash,
                        // otherwise the screen leaves through onCreated.
                        res.onSuccess {
                            saving.value = false
                            if (it.clash != null) clashMsg.value = it.clash else onCreated()
                        }.onFailure {
                            saving.value = false; error.value = it.message
                        }
                    }
                }) { Text("Add anyway") }
            },
            dismissButton = {
                TextButton({
                    clashMsg.value = null
                    val name = cName.value.trim()
                    // The name is checked after the dialog closes, so an empty name returns the
                    // user to the form with only the banner message.
                    if (name.isEmpty()) {
                        error.value = "Add a name first \u2014 that is all the list needs."
                    } else {
                        scope.launch {
                            try {
                                val ids = (form.value?.services ?: emptyList())
                                    .filter { it.id in picked.value }.map { it.id }
                                // A non-null reply opens the waitlisted dialog above; a null reply
                                // leaves the user on the form.
                                waitlistDone.value = Api.joinWaitlist(
                                    name, cPhone.value.trim(), whenDate.value,
                                    staffId.intValue.takeIf { it > 0 }, ids, notes.value)
                            } catch (e: Exception) {
                                error.value = e.message
                            }
                        }
                    }
                }) { Text("Join waitlist") }
            })
    }

    // Rebuilt on every recomposition from the current form and picks, so the totals follow each
    // toggle.
    val services = form.value?.services ?: emptyList()
    val chosen = services.filter { it.id in picked.value }
    val total = chosen.sumOf { it.priceCents }
    // At least 15 minutes: no picks gives 15, picks of 10 and 20 minutes give 30.
    val totalMin = max(15, chosen.sumOf { it.minutes })

    ManageScaffold("New booking", onBack) {
        // When.
        MfaCard { DateTimeFields(whenDate, whenTime, form) }

        // What's booked.
        MfaCard {
            // Receives the picked holder itself, the same one the fetch and the Book request read.
            ServicesFields(services, total, totalMin, loading, picked)
        }

        // Team.
        form.value?.team?.takeIf { it.isNotEmpty() }?.let { team ->
            MfaCard { TeamFields(team, staffId) }
        }

        // Customer.
        MfaCard { ContactFields(cName, cPhone, cEmail, notes) }

        // On the day.
        form.value?.booked?.takeIf { it.isNotEmpty() }?.let { booked ->
            MfaCard { BookedFields(booked) }
        }

        Banner(error.value)
        // Enabled only with a service picked, a non-blank name, a valid date and time, and no save
        // in progress.
        PrimaryButton(
            if (saving.value) "Saving…" else "Book",
            busy = saving.value,
            enabled = picked.value.isNotEmpty() && cName.value.isNotBlank() && dateOk && timeOk && !saving.value,
            onClick = {
                scope.launch {
                    saving.value = true; error.value = null
                    // First attempt with confirm false; whenIso joins date, "T", the time and
                    // ":00", e.g. "14:30" becomes "14:30:00".
                    val res = Api.createBooking(NewBookingIn(
                        staffId = staffId.intValue.takeIf { it > 0 },
                        services = services.filter { it.id in picked.value }
                            .map { ServiceChoice(serviceId = it.id, durationMinutes = it.minutes, priceCents = it.priceCents) },
                        customerName = cName.value.trim(), customerPhone = cPhone.value.trim(),
                        customerEmail = cEmail.value.trim(), whenIso = "${whenDate.value}T${whenTime.value}:00",
                        notes = notes.value, staffPick = if (staffId.intValue > 0) null else "none", confirm = false))
                    res.onSuccess {
                        saving.value = false
                        // A clash message opens the clash dialog, where the user decides between
                        // booking anyway and the waitlist.
                        if (it.clash != null) clashMsg.value = it.clash else onCreated()
                    }.onFailure {
                        saving.value = false; error.value = it.message
                    }
                }
            })
        Spacer(Modifier.height(24.dp))
    }
}

@Composable fun CardTitle(text: String) {
    // Shared heading style for the dialog titles here.
    Text(text, color = MFA.ink, fontSize = 18.sp, fontWeight = FontWeight.SemiBold)
}

/**
 * Reads the device's local calendar; MONTH counts from zero, hence the +1, and fields are
 * zero-padded to match the date pattern.
 */
private fun todayIso(): String {
    val c = Calendar.getInstance()
    return "%04d-%02d-%02d".format(
        c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH))
}
