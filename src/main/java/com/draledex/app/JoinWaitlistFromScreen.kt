/*
 * Sends a waitlist join request built from the screen's Compose state and writes the result back
 * into that state. The busy flag brackets the call, and the outcome lands in error on failure, or
 * in onJoined and joined on success.
 */
package com.draledex.app

import androidx.compose.runtime.MutableState
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.CancellationException

internal suspend fun joinWaitlistFromScreen(
    slug: String,
    service: BookService,
    staffId: Int,
    date: String,
    untilDate: Date,
    onJoined: (List<MyWaitlistEntry>) -> Unit,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
    oneDay: MutableState<Boolean>,
    days: MutableState<Set<Int>>,
    parts: MutableState<Set<String>>,
    note: MutableState<String>,
    joined: MutableState<String?>
) {
    // Clearing error first keeps an earlier failure message from showing beside a new attempt.
    busy.value = true
    error.value = null
    try {
        // Parts are sent in the fixed order am, pm, eve, and any other set values are dropped, so
        // {"pm","am"} sends ["am","pm"].
        val wl = Api.joinWaitlist(
            slug, service.id, staffId,
            // A one-day entry sends no weekday rule; a range sends the chosen weekdays in order.
            days = if (oneDay.value) emptyList() else days.value.sorted(),
            parts = listOf("am", "pm", "eve").filter { it in parts.value },
            // One day sends its date and no end; a range sends no date and ends on untilDate.
            date = if (oneDay.value) date else "",
            until = if (oneDay.value) "" else SimpleDateFormat("yyyy-MM-dd", Locale.US).format(untilDate),
            note = note.value
        )
        onJoined(wl.waiting)
        // A blank server message falls back to the default confirmation text.
        joined.value = wl.message.ifEmpty { "You're on the list." }
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        error.value = e.message
    }
    // This runs after both a success and a caught failure, so the screen leaves its busy state
    // either way.
    busy.value = false
}
