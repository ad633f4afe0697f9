/*
 * Builds the team post composer, with a text field, a pin switch and a post button, all reading
 * and writing state holders that the caller owns and shares. Typing and toggling write straight
 * into those holders. Pressing the button hands a post request to act, together with the busy,
 * error and day holders, and passes a block that clears the draft and the pin.
 */
package com.draledex.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope

/**
 * Being a ColumnScope extension lets the composer be placed directly inside the caller's column.
 */
@Composable
fun ColumnScope.TeamNoteComposer(
    scope: CoroutineScope,
    draft: MutableState<String>,
    pinned: MutableState<Boolean>,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
    day: MutableState<TeamDay?>,
) {
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        OutlinedTextField(
            value = draft.value,
            onValueChange = { draft.value = it },
            modifier = Modifier.fillMaxWidth(),
            placeholder = { Text("Write to the team\u2026") },
            maxLines = 5,
            shape = RoundedCornerShape(MFA.radiusSm),
            colors = manageFieldColors(),
        )
        // The label's weight of 1 takes all the spare width, which pushes the switch to the far
        // end of the row.
        Row(
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                "Keep it at the top",
                modifier = Modifier.weight(1f),
                color = MFA.ink2,
                fontSize = 13.sp
            )
            Switch(
                checked = pinned.value,
                onCheckedChange = { pinned.value = it },
                colors = SwitchDefaults.colors(
                    checkedThumbColor = MFA.card,
                    checkedTrackColor = MFA.brand
                )
            )
        }
        // A draft of only spaces counts as blank, so the button stays disabled until some visible
        // text is typed.
        val canPost = draft.value.isNotBlank()
        // Keying remember on scope alone keeps one click lambda across recompositions, which still
        // sees current input because it reads draft through its holder at press time.
        PrimaryButton(
            "Post to everyone",
            busy = busy.value,
            enabled = canPost,
            onClick = remember(scope) {
                {
                    // The text is taken when the button is pressed, not when the request runs.
                    val text = draft.value.trim()
                    // The pin is passed as its state holder rather than as a value, unlike the
                    // trimmed text.
                    act(
                        scope,
                        busy,
                        error,
                        day,
                        run_ = { postTeamDay(text, pinned) },
                    ) { draft.value = ""; pinned.value = false }
                }
            },
        )
    }
}
