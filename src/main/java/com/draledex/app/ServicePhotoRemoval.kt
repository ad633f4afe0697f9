/*
 * Removes a service's photo through Api and passes the returned service list to onUpdated. busy is
 * set around the call, and any earlier error is cleared first.
 */
package com.draledex.app

import androidx.compose.runtime.MutableState

suspend fun removeServicePhotoAndNotify(
    serviceId: Int,
    busy: MutableState<Boolean>,
    onError: (String?) -> Unit,
    onUpdated: (List<Service>) -> Unit
) {
    busy.value = true
    onError(null)
    try {
        onUpdated(Api.removeServicePhoto(serviceId))
    } catch (ex: Exception) {
        // On failure the list is not updated, and busy is still reset below.
        onError(ex.message)
    }
    busy.value = false
}
