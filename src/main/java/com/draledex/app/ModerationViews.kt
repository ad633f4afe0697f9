/*
 * Shows a modal report form that collects a reason key and optional details, then sends them with
 * Api.report in a coroutine tied to the composition. Five remembered state values drive it: reason
 * and details hold the input, sending locks the dialog during the call, error holds the last
 * failure text, and done holds the string returned on success. While done is null the body shows
 * the form with Send and Cancel. Once done is set, the body shows that string and only a Close
 * button remains, which calls onDismiss.
 */
package com.draledex.app

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.RadioButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch

/**
 * Dialog that lets the user pick a reason, add optional details and send a
 * report about [subject] via [Api.report].
 */
@Composable
fun ReportDialog(kind: String, id: Int, subject: String, onDismiss: () -> Unit) {
    // Coroutines launched from the click handler outlive recompositions but are cancelled when the
    // dialog leaves the composition.
    val scope = rememberCoroutineScope()
    // Each pair is the key passed to Api.report and the label shown, and the list order is the
    // display order.
    val reasons = listOf(
        "spam" to "Spam or scam",
        "harassment" to "Harassment or bullying",
        "hate" to "Hate or discrimination",
        "sexual" to "Sexual or inappropriate content",
        "violence" to "Threats or violence",
        "fake" to "Fake or misleading",
        "other" to "Something else",
    )
    // Empty means no reason is chosen: no key matches it, so no radio is selected and Send stays
    // disabled.
    var reason by remember { mutableStateOf("") }
    var details by remember { mutableStateOf("") }
    var sending by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    // A non-null value switches the dialog from form to confirmation and holds whatever text
    // Api.report returned.
    var done by remember { mutableStateOf<String?>(null) }

    // Outside taps and back presses are ignored while a send is in flight, so the dialog cannot
    // close by those routes mid-request.
    AlertDialog(
        onDismissRequest = { if (!sending) onDismiss() },
        containerColor = MFA.card,
        title = {
            Text(
                if (done == null) "Report" else "Report sent",
                color = MFA.ink, fontWeight = FontWeight.SemiBold,
            )
        },
        text = {
            val doneMsg = done
            if (doneMsg != null) {
                // done is first copied into a local val because a delegated state property cannot
                // be smart-cast to non-null.
                Text("✓ $doneMsg", color = MFA.ink, fontSize = 14.sp)
            } else {
                Column(
                    modifier = Modifier.verticalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.spacedBy(2.dp),
                ) {
                    Text(
                        "What is wrong with $subject?",
                        color = MFA.ink2, fontSize = 13.sp,
                        modifier = Modifier.padding(bottom = 6.dp),
                    )
                    // Both the whole row and the radio button set the key, so tapping the label
                    // selects it too.
                    for ((key, label) in reasons) {
                        Row(
                            modifier = Modifier.fillMaxWidth()
                                .clickable { reason = key }
                                .padding(vertical = 2.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            RadioButton(
                                selected = reason == key,
                                onClick = { reason = key },
                                colors = RadioButtonDefaults.colors(
                                    selectedColor = MFA.brand,
                                ),
                            )
                            Text(label, color = MFA.ink, fontSize = 14.sp)
                        }
                    }
                    // An edit that would make the text longer than 1000 characters is dropped
                    // whole rather than cut, so pasting 1200 characters into an empty field leaves
                    // it empty.
                    OutlinedTextField(
                        value = details,
                        onValueChange = { if (it.length <= 1000) details = it },
                        modifier = Modifier.fillMaxWidth().padding(top = 6.dp),
                        placeholder = { Text("Details (optional)") },
                        minLines = 2, maxLines = 5,
                        shape = RoundedCornerShape(12.dp),
                        colors = manageFieldColors(),
                    )
                    Text(
                        "Reports go to the Palecrest team, not to the person you are reporting.",
                        color = MFA.inkMuted, fontSize = 11.sp,
                        modifier = Modifier.padding(top = 4.dp),
                    )
                    // Stays under the form until the next send attempt clears it.
                    error?.let {
                        Text(it, color = MFA.danger, fontSize = 12.sp)
                    }
                }
            }
        },
        confirmButton = {
            if (done == null) {
                // Needs a chosen reason and no send in progress, which also blocks double
                // submission.
                TextButton(
                    enabled = reason.isNotEmpty() && !sending,
                    onClick = {
                        scope.launch {
                            // error is cleared so a stale message does not sit beside a new
                            // attempt.
                            sending = true; error = null
                            try {
                                // Details are trimmed, so input made only of spaces is sent as an
                                // empty string.
                                done = Api.report(kind, id, reason, details.trim())
                            } catch (e: Exception) {
                                // The exception's own message is shown when it has one, otherwise
                                // the fixed fallback text.
                                error = e.message ?: "That report could not be sent. Try again."
                            }
                            // Runs after both success and a caught failure, which enables the
                            // buttons again.
                            sending = false
                        }
                    },
                ) {
                    Text(
                        if (sending) "Sending…" else "Send",
                        color = if (reason.isNotEmpty()) MFA.brand else MFA.inkMuted,
                    )
                }
            } else {
                TextButton(onClick = onDismiss) {
                    Text("Close", color = MFA.inkMuted)
                }
            }
        },
        dismissButton = {
            if (done == null) {
                // Disabled while sending, for the same reason outside dismissal is ignored. It is
                // absent once done is set, which leaves Close as the only button.
                TextButton(onClick = onDismiss, enabled = !sending) {
                    Text("Cancel", color = MFA.ink2)
                }
            }
        },
    )
}
