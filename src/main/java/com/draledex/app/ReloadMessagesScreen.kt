/*
 * Reloads the messages screen by passing its payload, error and loading states to reload, which
 * reads the inbox again.
 */
package com.draledex.app

import androidx.compose.runtime.MutableState

suspend fun reloadMessagesScreen(payload: MutableState<InboxPayload?>, error: MutableState<String?>, loading: MutableState<Boolean>) {
    reload(payload, error, loading)
}

/** Reads the inbox into [payload]; a failure goes to [error] and the last inbox stays. */
private suspend fun reload(payload: MutableState<InboxPayload?>, error: MutableState<String?>, loading: MutableState<Boolean>) {
    loading.value = true
    try {
        payload.value = Api.inbox()
        error.value = null
    } catch (e: Exception) {
        error.value = e.message
    }
    loading.value = false
}
