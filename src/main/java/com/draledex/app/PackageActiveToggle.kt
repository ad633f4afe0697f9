/*
 * Sends the negated active flag to the server, passes the returned payload to onSaved, then flips
 * active locally and closes.
 */
package com.draledex.app

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

// Flips the package's active flag on the server, applies the returned
// payload and `active`, then closes.
suspend fun packageActiveToggle(
    onSaved: (PackagesPayload) -> Unit,
    onClose: () -> Unit,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
    packageId: MutableIntState,
    active: MutableState<Boolean>,
) {
    busy.value = true
    error.value = null
    try {
        onSaved(Api.setPackageActive(packageId.intValue, !active.value))
        // Flipped only after the server call and onSaved succeed, so a failure leaves active and
        // the open editor as they were.
        active.value = !active.value
        onClose()
    } catch (e: Exception) { error.value = e.message }
    busy.value = false
}
