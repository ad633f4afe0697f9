/*
 * Shows a dialog where the user picks a star count and an optional note for a waiting visit, then
 * submits them through DraleDexApi.markClientRating from a coroutine tied to the composition.
 * Remembered local state drives the form, a busy flag and an error banner. Success passes a
 * confirmation message to onSaved, while failure keeps the dialog open and shows the error.
 */
package com.draledex.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.size
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch

/**
 * Dialog for rating a client after a visit. The client never sees any of this.
 */
@Composable
private fun MarkClientDialog(
    visit: RatingsPayload.WaitingVisit,
    onDismiss: () -> Unit,
    onSaved: (String) -> Unit,
) {
    val scope = rememberCoroutineScope()
    // Starts at five stars. The picker's callback writes back here, and the whole number is sent
    // as a Double on save.
    var stars by remember { mutableIntStateOf(5) }
    var note by remember { mutableStateOf("") }
    // While this is true, Save is disabled and shows a spinner, so a second tap cannot launch a
    // duplicate request.
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }

    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Rate yourself on this client") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // Empty parts are dropped before joining. With no client name, service "Cut" and
                // an empty time, the header reads "A client · Cut"; the client fallback means it
                // is never blank.
                Text(
                    listOf(visit.client.ifEmpty { "A client" }, visit.service, visit.whenText)
                        .filter { it.isNotEmpty() }.joinToString(" · "),
                    color = MFA.Ink2, fontSize = 12.sp,
                )
                StarPicker(stars, { stars = it })
                Field(
                    label = "Note to yourself (optional)", value = note,
                    onValueChange = { note = it }, multiline = false,
                )
                Text(
                    "The client never sees this, and never sees who rated them " +
                        "— only the average across every shop they have been to.",
                    color = MFA.InkMuted, fontSize = 11.sp,
                )
                Banner(message = error)
            }
        },
        confirmButton = {
            TextButton(
                enabled = !busy,
                onClick = {
                    scope.launch {
                        busy = true
                        // Clears any earlier failure so the banner reflects only the current
                        // attempt.
                        error = null
                        DraleDexApi.markClientRating(
                            visitId = visit.visitId,
                            stars = stars.toDouble(),
                            tags = emptyList(),
                            note = note,
                        ).onSuccess {
                            // busy is reset before onSaved runs, so the dialog is not left
                            // disabled if the caller keeps it on screen.
                            busy = false
                            onSaved("You rated ${visit.client.ifEmpty { "your client" }} locally.")
                        }.onFailure { e ->
                            busy = false
                            // The dialog stays open here, so the user can retry with the same
                            // stars and note.
                            error = e.message ?: "Could not save that rating."
                        }
                    }
                },
            ) { if (busy) CircularProgressIndicator(modifier = Modifier.size(16.dp), strokeWidth = 2.dp) else Text("Save") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancel") } },
        containerColor = MFA.Card,
    )
}
