/*
 * Suspend function that puts the form's current request on the waiting list through
 * Api.joinWaitlist, reading values from state owned by the caller. On success it writes a message
 * naming the customer into waitNote. On failure it stores the exception's message in error, and
 * waitNote is left unchanged.
 */
package com.draledex.app

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

/** Adds the form's current request to the waiting list instead of booking a time. */
private suspend fun addToWaitlist(
    name: String, phone: MutableState<String>, form: MutableState<NewBookingForm?>,
    picked: MutableState<Set<Int>>, staffId: MutableIntState, date: MutableState<String>,
    notes: MutableState<String>, waitNote: MutableState<String?>, error: MutableState<String?>,
) {
    try {
        val f = form.value
        Api.joinWaitlist(
            name = name,
            phone = phone.value.trim(),
            // First picked service in the form's order, or none when none is picked
            serviceIds = listOfNotNull(f?.services.orEmpty().map { it.id }.firstOrNull { it in picked.value }),
            staffId = staffId.intValue.takeIf { it > 0 },
            date = date.value,
            notes = notes.value.trim(),
        )
        // Only set after waitlistAdd returns without throwing.
        waitNote.value = "$name is on the waiting list. Ring them when something frees up."
    } catch (e: Exception) { error.value = e.message }
}
