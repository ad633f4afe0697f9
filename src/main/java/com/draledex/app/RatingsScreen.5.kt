/*
 * Shows a modal dialog for rating one visit, with its editable state held in remembered values
 * seeded from that visit. Save launches a coroutine that sends the stars, the trimmed comment and
 * the chosen team member through api.submitRating. On HTTP 200 it passes a message to onSaved;
 * otherwise the explained error text is stored and shown in the banner. The dialog only reports
 * through onSaved and onDismiss, so the caller decides when it closes.
 */
package com.draledex.app

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.RadioButton
import androidx.compose.material3.RadioButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch

// Dialog for rating a visit: stars, an optional comment and the team member who did the work.
@Composable
private fun LeaveReviewDialog(
    visit: RatingsPayload.RatedVisit,
    onDismiss: () -> Unit,
    onSaved: (String) -> Unit
) {
    val scope = rememberCoroutineScope()
    // An unrated visit starts at 5 stars; a visit already rated 3 opens at 3, so editing keeps the
    // earlier score.
    val stars = remember { mutableIntStateOf(visit.stars ?: 5) }
    val comment = remember { mutableStateOf(visit.comment) }
    // Id 0 stands for the shop itself, matching the entry prepended to the team list below.
    val staff = remember { mutableIntStateOf(visit.staffId) }
    val busy = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    AlertDialog(
        onDismissRequest = onDismiss,
containerColor = MFA.card,
        confirmButton = {
            TextButton(
                onClick = {
                    scope.launch {
                        // Setting busy first disables the Save button and switches its label to
                        // "Saving…", which blocks a second submit while this one runs; the earlier
                        // error is cleared so a stale message doesn't linger.
                        busy.value = true
                        error.value = null
                        val st = api.submitRating(
                            visit.visitId,
                            stars.value,
                            comment.value.trim(),
                            if (staff.value > 0) staff.value else null
                        )
                        // Busy is reset on both success and failure, so after an error the user
                        // can edit and try again.
                        busy.value = false
                        // The wording depends on whether the visit had stars before: null means
                        // this is a first review.
                        if (st.httpCode == 200) onSaved(if (visit.stars == null) "Thanks for the review!" else "Review updated.")
                        else error.value = api.explainError(st)
                    }
                },
                enabled = !busy.value
            ) { Text(if (busy.value) "Saving…" else "Save review", fontWeight = FontWeight.SemiBold) }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancel") } },
        title = { Text(if (visit.stars == null) "Rate this visit" else "Your review", color = MFA.ink) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                val mutedTok = MFA.ink2
                // Empty parts are dropped before joining, so a visit with no service text shows
                // only "shop · when" with no doubled separator.
                Text(
                    listOf(visit.shop, visit.service, visit.whenText).filter { it.isNotEmpty() }.joinToString(" · "),
                    color = mutedTok, fontSize = 12.sp
                )
StarPicker(stars.value) { stars.value = it }
                Field("What was it like? (optional)", comment.value, onValueChange = { comment.value = it }, singleLine = false)
                // Without a team list the picker is hidden, and the visit's original staffId is
                // sent unchanged.
                if (visit.team.isNotEmpty()) {
Text("Who did it", color = mutedTok, fontSize = 11.sp, fontWeight = FontWeight.SemiBold)
                    // The shop entry with id 0 is always listed first; choosing it sends null as
                    // the staff member.
                    for (option in listOf(RatingsPayload.TeamMate(0, "The shop")) + visit.team) {
                        // The whole row is clickable, so tapping the name selects it just as the
                        // radio button does.
                        Row(
                            modifier = Modifier.fillMaxWidth().clickable { staff.value = option.id },
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            RadioButton(
                                selected = staff.value == option.id,
                                onClick = { staff.value = option.id },
                                colors = RadioButtonDefaults.colors(selectedColor = MFA.brand)
                            )
                            Text(option.name, color = MFA.ink, fontSize = 14.sp)
                        }
                    }
                }
                Text(
                    "Your review appears on their page, with your name.",
                    color = MFA.inkMuted, fontSize = 11.sp
                )
// Banner receives the explained failure text, or null once a new save attempt has started.
Banner(error.value)
            }
        }
    )
}
