/*
 * Renders the clock-in/out control for a team day: a full-width pill button that toggles the
 * clocked-in state through act, with a status line beneath it. The caller owns the coroutine scope
 * and the busy, error and dayState holders, which are passed to act unchanged. The labels and
 * colours come from the day parameter.
 */
package com.draledex.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope

@Composable
fun ColumnScope.ClockControl(
    day: TeamDay,
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
    dayState: MutableState<TeamDay?>
) {
    Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(10.dp)) {
        // The click asks Api.clock for the opposite of the current state, so a clocked-in day
        // sends false. While busy.value is true the button is disabled, which blocks a second
        // request.
        Button(
            onClick = { act(scope, busy, error, dayState, { Api.clock(!day.clockedIn) }) },
            enabled = !busy.value,
            modifier = Modifier.fillMaxWidth().height(58.dp),
            shape = CircleShape,
            colors = ButtonDefaults.buttonColors(containerColor = if (day.clockedIn) MFA.black else MFA.brand, contentColor = Color.White)
        ) { Text(if (day.clockedIn) "Clock out" else "Clock in", fontWeight = FontWeight.SemiBold, fontSize = 18.sp) }
        // If the day is clocked in but since is null, the time slot is left empty, as in "Since  ·
        // …". The minutes are formatted by hoursAndMinutes.
        Text(if (day.clockedIn) "Since ${day.since ?: ""} · ${hoursAndMinutes(day.minutes)} so far" else "You're not clocked in.", color = MFA.ink2, fontSize = 13.sp)
    }
}
