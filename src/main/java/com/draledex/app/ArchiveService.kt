/*
 * Sends the service's id and current active flag to Api.setServiceArchived, putting any failure
 * message in error.
 */
package com.draledex.app

import androidx.compose.runtime.MutableState

/** Flips a service's archived state and replaces the list with the one the server returns. */
suspend fun archiveService(
    s: Service,
    services: MutableState<List<Service>>,
    error: MutableState<String?>,
) {
    try {
        // The list is replaced only on success and stays unchanged on failure.
        services.value = Api.setServiceArchived(s.id, s.active)
    } catch (e: Exception) { error.value = e.message }
}
