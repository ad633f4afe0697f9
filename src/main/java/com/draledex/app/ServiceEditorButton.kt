/*
 * Sends the editor's trimmed fields to Api.saveService from a coroutine and passes the returned
 * service list to onSaved. While the call runs, busy drives the "Saving…" label and keeps the
 * button disabled, and error holds any failure message, both shared with the caller.
 */
package com.draledex.app

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** The Save button of the service editor. */
@Composable
fun ServiceEditorButton(
    scope: CoroutineScope,
    service: Service?,
    onSaved: (List<Service>) -> Unit,
    priceCents: Int?,
    mins: Int?,
    canSave: Boolean,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
    buffer: MutableState<String>,
    handsFreeAt: MutableState<String>,
    handsFreeFor: MutableState<String>,
    name: MutableState<String>,
    description: MutableState<String>,
    category: MutableState<String>,
) {
    TextButton(onClick = {
        scope.launch {
            // Clearing error first means a stale message never outlives a new attempt.
            busy.value = true; error.value = null
            // A blank or non-numeric buffer becomes null, while blank hands-free fields become 0.
            try {
                // Timing is only sent when an existing service is edited.
                val timing = if (service != null) Api.ServiceTiming(
                    bufferMins = buffer.value.trim().toIntOrNull(),
                    handsFreeAfterMins = handsFreeAt.value.trim().toIntOrNull() ?: 0,
                    handsFreeMins = handsFreeFor.value.trim().toIntOrNull() ?: 0,
                ) else null
                // priceCents and mins are forced non-null, so canSave should only be true once
                // both are set.
                onSaved(Api.saveService(service?.id, name.value.trim(),
                    description.value.trim(), priceCents!!, mins!!, timing,
                    category.value))
            } catch (e: Exception) { error.value = e.message }
            // Runs after success or a caught failure, so the button never stays in "Saving…".
            busy.value = false
        }
    }, enabled = canSave && !busy.value) {
        Text(if (busy.value) "Saving…" else "Save", color = MFA.brand)
    }
}
