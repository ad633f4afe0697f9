/*
 * Reloads the messages screen by passing its payload, error and loading states to reload.
 */
package com.draledex.app

import androidx.compose.runtime.MutableState

suspend fun reloadMessagesScreen(payload: MutableState<InboxPayload?>, error: MutableState<String?>, loading: MutableState<Boolean>) {
    reload(payload, error, loading)
}
