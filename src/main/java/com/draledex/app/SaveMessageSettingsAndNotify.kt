/*
 * Saves the message toggles through Api, passes the resulting InboxPayload to onSaved, and keeps
 * failures in error.
 */
package com.draledex.app

import androidx.compose.runtime.MutableState

suspend fun saveMessageSettingsAndNotify(
    onSaved: (InboxPayload) -> Unit,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
    messagesOn: MutableState<Boolean>,
    autoOn: MutableState<Boolean>
) {
    busy.value = true
    error.value = null
    try {
        onSaved(Api.saveMessageSettings(messagesOn.value, autoOn.value))
    } catch (e: Exception) {
        error.value = e.message
    }
    // Reached after success or a caught failure alike.
    busy.value = false
}
