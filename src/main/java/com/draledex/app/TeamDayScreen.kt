/*
 * Shows who is clocked in and the team's notes, loaded once from Api.teamDay into a single
 * nullable TeamDay that the whole screen renders from. Loading, busy and error live beside it as
 * Compose state. The header, composer and note cards share the coroutine scope and read busy,
 * error and day through their state holders. Until the first load ends a spinner shows, and if it fails
 * only the error banner is drawn. A small duration formatter and a date-range formatter sit below
 * the screen.
 */
package com.draledex.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.height
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.foundation.layout.Spacer
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import java.text.SimpleDateFormat
import java.util.Locale

import kotlinx.coroutines.launch

/**
 * Who's at work: the people clocked in right now and the team's note feed.
 */
@Composable
fun TeamDayScreen(session: SessionViewModel, onBack: () -> Unit) {
    val scope = rememberCoroutineScope()
    val me = session.me

    // Stays null until the first fetch succeeds, so null with loading false means the load failed.
    val dayState = remember { mutableStateOf<TeamDay?>(null) }
    var day by dayState
    // Only ever turned off, once, by the launched effect, whichever way the fetch ends.
    var loading by remember { mutableStateOf(true) }
    // Children get busy and error as their holders, so they read the current value when called, not
    // a copy from this composition.
    val busyState = remember { mutableStateOf(false) }
    val errorState = remember { mutableStateOf<String?>(null) }
    var busy by busyState
    var error by errorState

    // The note composer's state.
    val draft = remember { mutableStateOf("") }
    val pinned = remember { mutableStateOf(false) }

    /** One round trip, one place to handle busy/error: marks the screen busy,
     *  stores the returned day and runs [after], or keeps the error message. */
    fun act(call: suspend () -> TeamDay, after: () -> Unit = {}) {
        scope.launch {
            busy = true
            error = null
            try {
                day = call()
                after()
            } catch (e: Exception) {
                error = e.message
            }
            busy = false
        }
    }

    // Keyed on Unit, so the fetch runs once when the screen enters composition and recompositions
    // never repeat it.
    LaunchedEffect(Unit) {
        try {
            day = Api.teamDay()
            error = null
        } catch (e: Exception) {
            error = e.message
        }
        loading = false
    }

    ManageScaffold("Clock in & notes", onBack) {
        // Once a day exists the spinner never returns, even while loading.
        if (loading && day == null) {
            CircularProgressIndicator(color = MFA.brand)
            return@ManageScaffold
        }
        val d = day
        // Reached only when the first fetch threw, so error holds its message.
        if (d == null) {
            Banner(error)
            return@ManageScaffold
        }

        // --- Week header ---------------------------------------------
        MfaCard {
            // The day's holder lets the header see the latest day after another part of the
            // screen changes it.
            ClockControl(d, scope, busyState, errorState, dayState)
        }

        Banner(error)

        // --- Attendance ---------------------------------------------
        Text("Clocked in now", color = MFA.ink, fontSize = 18.sp,
            fontWeight = FontWeight.SemiBold)
        if (d.onNow.isEmpty()) {
            Text("Nobody at the moment.", color = MFA.ink2, fontSize = 13.sp)
        } else {
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                // Each chip shows the person's name and since when, a shift left on from earlier marked.
                OnNowChips(d)
            }
        }

        // --- Attendance detail --------------------------------------
        MfaCard {
            // Gets me from the session so the details can tell the viewer apart from others.
            TeamDayDetails(d, me)
        }

        // --- Notes --------------------------------------------------
        Text("Notes to the team", color = MFA.ink, fontSize = 18.sp,
            fontWeight = FontWeight.SemiBold)

        // Composer, only when the server allows posting.
        if (d.canPost) {
            MfaCard {
                TeamNoteComposer(scope, draft, pinned,
                    busyState, errorState, dayState)
            }
        }

        if (d.notes.isEmpty()) {
            Text("No notes yet.", color = MFA.ink2, fontSize = 13.sp)
        }

        // Pinned first; the sort is stable, so the rest keep the server's order.
        for (n in d.notes.sortedWith(PinnedFirstComparator())) {
            MfaCard {
                with(TeamNoteCard(n, me, scope, busyState, errorState, dayState)) { Content() }
            }
        }

        Spacer(Modifier.height(24.dp))
    }
}

// Formats a minute count as "2h 5m", or just "5m" when there are no whole hours.
internal fun hoursAndMinutes(minutes: Int): String {
    // For 125 minutes this gives h = 2 and m = 5, so "2h 5m". For 60 it gives "1h 0m", and for 45
    // just "45m".
    val h = minutes / 60
    val m = minutes % 60
    return if (h != 0) "${h}h ${m}m" else "${m}m"
}

// Turns two "yyyy-MM-dd" dates into a short readable range, or null if either fails to parse.
internal fun weekSpan(from: String, to: String): String? = runCatching {
    // Inputs are parsed with Locale.US, while the output uses the device locale for day and month
    // names. A parse failure, or a null from parse that !! rejects, is caught by runCatching and
    // becomes null.
    val input = SimpleDateFormat("yyyy-MM-dd", Locale.US)
    val output = SimpleDateFormat("EEE d MMM", Locale.getDefault())
    "${output.format(input.parse(from)!!)} \u2013 ${output.format(input.parse(to)!!)}"
}.getOrNull()
