/*
 * The pieces of the "Clock in & notes" screen that its cards call and that stood nowhere: act, the
 * one round trip that the clock button, the composer and a note's Remove share; postTeamDay, the
 * composer's post; and TeamDayDetails, the week's hours per person.
 */
package com.draledex.app

import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Runs [run_] in [scope] with [busy] set: the day it returns replaces [day] and [after] runs, or
 * its message stays in [error].
 */
fun act(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
    day: MutableState<TeamDay?>,
    run_: suspend () -> TeamDay,
    after: () -> Unit = {},
) {
    scope.launch {
        busy.value = true
        error.value = null
        try {
            day.value = run_()
            after()
        } catch (e: Exception) {
            error.value = e.message
        }
        busy.value = false
    }
}

/** Posts [text] to the team, pinned at the top when [pinned] is on; the day with the new note. */
suspend fun postTeamDay(text: String, pinned: MutableState<Boolean>): TeamDay = Api.postTeamNote(text, pinned.value)

/** The week's hours: one row per person with the server's label, the viewer ([me]) marked, open shifts to fix in amber. */
@Composable
fun TeamDayDetails(day: TeamDay, me: Me?) {
    Text("This week", color = MFA.ink, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
    // A week whose dates don't parse just goes without its range.
    weekSpan(day.weekFrom, day.weekTo)?.let { Text(it, color = MFA.ink2, fontSize = 12.sp) }
    day.week.forEach { w ->
        Row {
            // The rows carry names only, so the viewer is found by name.
            val you = if (w.name == me?.name) " (you)" else ""
            Text("${w.name}$you", Modifier.weight(1f), color = MFA.ink, fontSize = 14.sp)
            Text(hoursAndMinutes(w.minutes), color = MFA.ink, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
        }
        if (w.label.isNotEmpty()) Text(w.label, color = MFA.ink2, fontSize = 12.sp)
        if (w.needsFix > 0) Text("${w.needsFix} shift(s) left open to fix", color = MFA.warn, fontSize = 12.sp)
    }
}
