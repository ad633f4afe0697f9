/*
 * Composable button that submits a new booking built from form state owned by the caller. On click
 * it clears the clash message, then in the given scope marks the form busy, sends the picked
 * services and trimmed customer details to Api.createBooking, and calls onCreated. Any exception's
 * message is put in error instead.
 */
package com.draledex.app

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
private fun NewBookingSubmitButton(
    scope: CoroutineScope,
    date: MutableState<String>,
    time: MutableState<String>,
    name: MutableState<String>,
    email: MutableState<String>,
    phone: MutableState<String>,
    notes: MutableState<String>,
    onCreated: () -> Unit,
    clash: MutableState<String?>,
    busy: MutableState<Boolean>,
    form: MutableState<NewBookingForm?>,
    picked: MutableState<Set<Int>>,
    staffId: MutableIntState,
    error: MutableState<String?>,
) {
    // The clash message is cleared at once, on the click, before the coroutine starts. The button
    // is disabled while busy, so a second tap cannot send the booking again.
    TextButton(enabled = !busy.value, onClick = {
        clash.value = null
        scope.launch {
            busy.value = true
            try {
                val f = form.value
                // Picked service ids, in the form's order
                val ids = f?.services.orEmpty().map { it.id }
                    .filter { it in picked.value }
                // The email is lowercased as well as trimmed, and a confirmation is always
                // requested.
                Api.createBooking(NewBookingIn(
                    services = f?.services.orEmpty().filter { it.id in ids }.map { ServiceChoice(it.id, it.minutes, it.priceCents) },
                    staffId = staffId.intValue.takeIf { it > 0 }, staffPick = if (staffId.intValue > 0) null else "none",
                    whenIso = "${date.value}T${time.value}:00",
                    customerName = name.value.trim(),
                    customerEmail = email.value.trim().lowercase(),
                    customerPhone = phone.value.trim(), notes = notes.value.trim(),
                    confirm = true,
                )).getOrThrow()
                // Runs only when createBooking returns without throwing.
                onCreated()
            } catch (e: Exception) { error.value = e.message }
            // Reached on both success and a caught exception, because the catch does not rethrow.
            busy.value = false
        }
    }) { Text("Send confirmation") }
}
