/*
 * Sends the current id, name, details, cents and picked ids to the server and passes the payload
 * to onSaved. It then either adopts the new id or closes.
 */
package com.draledex.app

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

// Saves the package fields and the picked items.
suspend fun savePackageAction(
    cents: Int,
    onSaved: (PackagesPayload) -> Unit,
    onClose: () -> Unit,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
    packageId: MutableIntState,
    name: MutableState<String>,
    details: MutableState<String>,
    picked: MutableState<Set<Int>>,
) {
    busy.value = true
    error.value = null
    try {
        // The picked set becomes a list in the set's iteration order, with no duplicates.
        val result = Api.savePackage(
            packageId.intValue,
            name.value, details.value, cents,
            picked.value.toList(),
        )
        onSaved(result)
        // A new package now has its id: keep the editor open.
        // An edit closes.
        if (packageId.intValue == 0 && result.savedId > 0) {
            // Example: creating with id 0 and savedId 42 sets the id to 42, so the next save
            // passes 42 instead of 0.
            packageId.intValue = result.savedId
        } else {
            // Also reached for a new package when savedId is 0 or below.
            onClose()
        }
    } catch (e: Exception) { error.value = e.message }
    busy.value = false
}
